/*
 * Classifies a MIME type string by its top-level type, each check being a whole-string regex match
 * against a "type/.*" pattern.
 */
package com.oblavan.android_util;

import java.util.regex.Pattern;

public class MimeTypeUtil {

    private static final Pattern imageMimeTypePattern = Pattern.compile("image/.*");
    private static final Pattern videoMimeTypePattern = Pattern.compile("video/.*");
    private static final Pattern audioMimeTypePattern = Pattern.compile("audio/.*");
    private static final Pattern applicationMimeTypePattern = Pattern.compile("application/.*");
    private static final Pattern textMimeTypePattern = Pattern.compile("text/.*");

    /**
     * Example: "image/png" matches, and so does "image/", since ".*" allows an empty subtype.
     * "IMAGE/png" and "text/image" do not, as matching is case-sensitive and covers the whole
     * string. A null mimeType makes matcher throw.
     */
    public static boolean isImage(String mimeType) {
        return imageMimeTypePattern.matcher(mimeType).matches();
    }

    public static boolean isVideo(String mimeType) {
        return videoMimeTypePattern.matcher(mimeType).matches();
    }

    public static boolean isAudio(String mimeType) {
        return audioMimeTypePattern.matcher(mimeType).matches();
    }

    public static boolean isText(String mimeType) {
        return textMimeTypePattern.matcher(mimeType).matches();
    }

    public static boolean isApplication(String mimeType) {
        return applicationMimeTypePattern.matcher(mimeType).matches();
    }

}
