/*
 * Builds File paths inside a folder at the root of external storage that is named by the app_name
 * string resource, creating the folder if it does not exist. The name is either the current
 * timestamp or one given by the caller, plus an extension. Only the path is built, not the file.
 */
package com.quabero.vector.util;

import android.content.Context;
import android.os.Environment;

import com.quabero.vector.R;

import java.io.File;

public class FileHelper {
    public static final String EXT_JPG = ".jpg";
    public static final String EXT_PDF = ".pdf";
    public static final String EXT_PNG = ".png";

    private static File createAppDirectory(Context context) {
        File storageDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));

        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        return storageDir;
    }

    public static File create(Context context, String ext) {
        return new File(createAppDirectory(context), DateTimeHelperNew.getFileName() + ext);
    }

    public static File create(Context context, String fileName, String ext) {
        return new File(createAppDirectory(context), fileName + ext);
    }
}
