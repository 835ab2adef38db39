/*
 * Plain java.io file helpers: copying a stream into a file, ordering files with folders first,
 * picking an unused file name, cleaning text into a file name, and splitting a name into base and
 * extension. getNotExistFile builds its candidates from getBaseFileName and getFileExtension,
 * which split at the last dot and both treat a leading dot as part of the name.
 */
package com.oblavan.android_util;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public class FileUtil {
    public static boolean inputStreamToFile(InputStream inputStream, File outputFile) {
        InputStream inputStreamNew = null;
        OutputStream outputStream = null;

        try {
            inputStreamNew = new BufferedInputStream(inputStream);

            outputStream = new FileOutputStream(outputFile);

            // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
            byte[] dataBuffer = new byte[1024];
            int readBytes = 0;

            while ((readBytes = inputStreamNew.read(dataBuffer, 0, dataBuffer.length)) >= 0) {
                outputStream.write(dataBuffer, 0, readBytes);
            }

            // On success both streams are closed, including the caller's inputStream, because
            // closing the buffered wrapper also closes the stream it wraps.
            outputStream.flush();
            outputStream.close();
            inputStreamNew.close();

            return true;
        } catch (IOException e) {
            // Errors while closing during cleanup are ignored, so false is still returned after
            // logging.
            try {
                inputStreamNew.close();
                outputStream.close();
            } catch (Exception ex) {}
            Log.e("inputStreamToFile", Log.getStackTraceString(e));
            return false;
        }
    }

    public static Comparator<File> fileComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Path order decides only between two folders or two files; a folder against a
                // file puts the folder first, so a sort lists every folder before any file.
                int res = o1.compareTo(o2);
                if (o2.isDirectory() && o1.isDirectory()) return res;
                if (!o2.isDirectory() && !o1.isDirectory()) return res;
                if (o2.isDirectory() && !o1.isDirectory()) {
                    return 1;
                }
                return -1;
            }
        };
    }

    public static File getNotExistFile(File file) {
        String parentDirectory = file.getParentFile().getAbsolutePath();
        String filename = getBaseFileName(file.getName());
        String extension = getFileExtension(file.getName());

        if (extension.length() > 0) {
            // With a.txt taken, tries a_1.txt, a_2.txt and so on. The counter is added to the
            // given base, so starting from a_1.txt yields a_1_1.txt.
            for (int i = 1; file.exists(); i++) {
                file = new File(parentDirectory, filename + "_" + i + "." + extension);
            }
        }
        else {
            for (int i = 1; file.exists(); i++) {
                file = new File(parentDirectory, filename + "_" + i);
            }
        }

        return file;
    }

    public static String parseToFilename(String str) {
        // Keeps letters of any script, digits, whitespace, underscore, hyphen, ampersand and
        // apostrophe, trims hyphens, underscores and spaces from both ends, then squeezes repeats.
        // For example, "  My:Song?? -- live__ " becomes "MySong - live".
        return str.replaceAll("[^\\p{L}0-9\\s_\\-&']", "")
                .replaceAll("^[\\-_\\s]+", "")
                .replaceAll("[\\-_\\s]+$", "")
                .replaceAll("-+", "-")
                .replaceAll("_+", "_")
                .replaceAll("\\s+", " ");
    }

    public static String getFileExtension(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        // i > 0 skips a dot at position 0, so .gitignore has no extension, while a trailing dot
        // gives an empty one.
        if (i > 0) {
            extension = fileName.substring(i+1);
        }
        return extension;
    }

    public static String getBaseFileName(String fileName) {
        int index = fileName.lastIndexOf('.');
        // Same dot rule as getFileExtension: archive.tar.gz gives archive.tar, and .profile is
        // returned whole.
        if(index == -1 || index == 0)
        {
            return fileName;
        }
        else
        {
            return fileName.substring(0, index);
        }
    }

    public static String getFileNameFromUri(Uri uri) {
        String result = null;
        // Only content and file Uris with a path are handled, and the last path segment is taken
        // as the name; any other scheme gives null.
        if (uri.getScheme() != null && uri.getPath() != null && (uri.getScheme().equals("content") || uri.getScheme().equals("file"))) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
