/*
 * Runs the app's launcher screen under Robolectric against a live stub server, then saves what
 * that screen shows. launch() starts the server, points the base URL preference at it, turns the
 * launch intent's component name into an activity class and builds that activity up to resumed. It
 * then draws the decor view into a bitmap for the PNG and walks the view tree with visibleText for
 * the text file. The server is stopped in finally, so a failing step still frees the port.
 */
package com.melnerio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import server.StubServer;

/**
 * Starts the program the way its host does: the stub server on the port of the app's base URL
 * setting (8080 unless -Dport says otherwise), then the launcher activity. Leaves a picture of the
 * first screen and its visible text in target/launch/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		int port = Integer.getInteger("port", 8080);
		StubServer server = StubServer.start(port);
		// The preference is written before the app is touched so its requests go to this server,
		// here through "localhost" and the chosen port.
		FitApp.getAppPrefs().edit().putString("api_base_url", "http://localhost:" + port).commit();
		try {
			FitApp app = FitApp.getInstance();
			// getLaunchIntentForPackage resolves the launcher activity from the manifest, so the
			// first screen is whatever the manifest declares and not a fixed class.
			Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();

			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap rejects a width or
			// height of zero.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File folder = new File("target/launch");
			folder.mkdirs();
			FileOutputStream png = new FileOutputStream(new File(folder, "first-screen.png"));
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			StringBuilder text = new StringBuilder();
			visibleText(screen, text);
			FileWriter txt = new FileWriter(new File(folder, "first-screen.txt"));
			txt.write(text.toString());
			txt.close();
			System.out.println("First screen (" + activity.getClass().getSimpleName() + "):\n" + text);
		} finally {
			server.stop();
		}
	}

	/**
	 * Depth-first walk that appends each non-empty TextView's text on its own line, in child
	 * order. A view that is not VISIBLE is skipped with its whole subtree, so text inside a hidden
	 * or gone container never appears. Buttons and EditTexts are included because they extend
	 * TextView.
	 */
	private static void visibleText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
