// Stand-in for Filepicker's io.filepicker.FilePicker activity (cloud file picker, not served): the
// user picks a local image through the system's ACTION_GET_CONTENT (or the Uri given as the intent's
// data is used), and the result carries it as data and as the "fpurl" extra the callers read.
package io.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FilePicker extends Activity {

    private static final int REQUEST_GET_CONTENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getData() != null) {
            deliver(getIntent().getData());
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_GET_CONTENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GET_CONTENT) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                deliver(data.getData());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void deliver(Uri uri) {
        Intent result = new Intent();
        result.setData(uri);
        result.putExtra("fpurl", uri.toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
