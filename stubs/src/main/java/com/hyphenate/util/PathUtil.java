package com.hyphenate.util;

import com.hyphenate.chat.EMClient;

import java.io.File;

/**
 * Stand-in for the vendor IM SDK's storage paths: the image and file directories under the app's
 * files directory, made on first use.
 */
public class PathUtil {
    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        return dir("image");
    }

    public File getFilePath() {
        return dir("file");
    }

    private File dir(String name) {
        File dir = new File(EMClient.getInstance().getContext().getFilesDir(), "hyphenate/" + name);
        dir.mkdirs();
        return dir;
    }
}
