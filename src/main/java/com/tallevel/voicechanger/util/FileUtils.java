/*
 * Static file helpers for extension splitting, copying raw resources and files, recursive
 * deletion, .nomedia marker handling, empty-directory checks and picking a free file name. fileIn
 * and uniqueFile rely on removeExtension and getExtension to build numbered alternatives.
 */
package com.tallevel.voicechanger.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Returns a path in folder that does not exist yet, numbered by uniqueFile if needed.
     */
    public static File fileIn(String folder, String fileName) {
        return FileUtils.uniqueFile(new File(folder, fileName));
    }

    /**
     * Takes the text after the last dot, e.g. "a.tar.gz" gives "gz" and "README" gives an empty
     * string.
     */
    public static String getExtension(String fileName) {
        return fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * Both streams are closed by try-with-resources; any failure propagates as IOException.
     */
    public static void copyRawResource(Context context, int id, File outputFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(outputFile);
             InputStream fis = context.getResources().openRawResource(id)) {
            byte[] buffer = new byte[1024];
            int dataSize = 0;
            while ((dataSize = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, dataSize);
            }
        }
    }

    /**
     * Children are removed before their directory because a non-empty directory cannot be deleted;
     * delete results are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);
        file.delete();
    }

    /**
     * Returns false and prints the stack trace on any failure; both streams are closed in finally
     * either way.
     */
    public static boolean copyFile(Context context, File inFile, File outFile) {
        boolean result = true;

        FileInputStream fis = null;
        OutputStream fos = null;
        try {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int len;

            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns false for anything that is not a directory, and true when the .nomedia marker is
     * already in the requested state; otherwise it returns the result of creating or deleting the
     * marker. The marker tells the Android media scanner to skip the folder.
     */
    public static boolean setNoMedia(File file, boolean noMedia) {
        boolean result = false;

        if (file.isDirectory()) {
            result = true;
            File noMediaFile = new File(file, ".nomedia");
            if (noMedia && !noMediaFile.exists()) {
                try {
                    result = noMediaFile.createNewFile();
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                }
            } else if (!noMedia && noMediaFile.exists()) {
                result = noMediaFile.delete();
            }
        }

        return result;
    }

    public static String removeExtension(String fileName) {
        return fileName.lastIndexOf(".") != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    /**
     * Also returns true for a missing path, a non-directory, or a listing that comes back null.
     */
    public static boolean isEmptyDirectory(File file) {
        boolean result = false;
        if (!file.exists() || !file.isDirectory()) {
            result = true;
        } else {
            File[] list = file.listFiles();
            result = list == null || list.length == 0;
        }
        return result;
    }

    /**
     * Keeps the original base name and extension and tries suffixes from 1 upward, e.g. existing
     * "take.wav" and "take_1.wav" lead to "take_2.wav"; a name without an extension gets no
     * trailing dot.
     */
    public static File uniqueFile(File resultingFile) {
        if (resultingFile.exists()) {
            int index = 1;
            String name = FileUtils.removeExtension(resultingFile.getName());
            String extension = FileUtils.getExtension(resultingFile.getName());
            while (resultingFile.exists()) {
                resultingFile = new File(resultingFile.getParentFile(), name + "_" + index++ + (extension.length() > 0 ? "." + extension : ""));
            }
        }
        return resultingFile;
    }

    public static String getFileExtension(File resultingFile) {
        return FileUtils.getExtension(resultingFile.getName());
    }
}
