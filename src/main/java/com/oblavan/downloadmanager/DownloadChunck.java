/*
 * Holds one download range as three values fixed at construction and two status flags that change
 * afterwards; the accessors only read and write these fields, with nothing tying size to start and
 * end.
 */
package com.oblavan.downloadmanager;

/**
 * One byte range of a multithread download; its flags are read and written by every worker thread.
 */
public class DownloadChunck {
    private final long size;
    private final long start;
    private final long end;
    /**
     * Volatile makes one thread's write visible to another's next read, but reading a flag and
     * then setting it is not atomic.
     */
    private volatile boolean complete;
    private volatile boolean downloading;

    public DownloadChunck(long size, long start, long end) {
        this.size = size;
        this.start = start;
        this.end = end;
    }

    public long getSize() {
        return size;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
