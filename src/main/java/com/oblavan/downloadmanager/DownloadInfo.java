package com.oblavan.downloadmanager;

/**
 * What the server told about the file: length (-1 when unknown), range support, mime type and the
 * name from Content-Disposition. Saved by Gson along with its download.
 */
public class DownloadInfo {
    private long length = -1;
    private boolean acceptRanges;
    private String mimeType;
    private String filename;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean acceptRanges() {
        return acceptRanges;
    }

    public void setAcceptRanges(boolean acceptRanges) {
        this.acceptRanges = acceptRanges;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
