// Stand-in for Filepicker's io.filepicker.FilePickerAPI (cloud file picker, not served): holds the
// API key the callers set; no cloud service is reached.
package io.filepicker;

public class FilePickerAPI {

    public static String FPAPIKEY = "";

    public static void setKey(String key) {
        FPAPIKEY = key;
    }
}
