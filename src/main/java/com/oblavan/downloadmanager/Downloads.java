/*
 * Holds the downloads in an ordered list, newest first, and applies start, pause, resume, cancel
 * and restart to entries found by index or by id. Adding, removing and clearing report list
 * positions to one ChangeListener, which the service relays to its client. isDownloading tells the
 * service whether any entry is still connecting, downloading or paused.
 */
package com.oblavan.downloadmanager;

import android.util.Log;

import java.util.ArrayList;

public class Downloads {

    /**
     * Package-private; the service creates instances directly or through Gson when restoring saved
     * data.
     */
    Downloads() {}

    private ArrayList<Download> downloads = new ArrayList<>();
    private ChangeListener changeListener;

    /**
     * Compares with exact string equality against every entry, whatever its status.
     */
    public boolean containsDownloadUrl(String url) {
        for(Download download : downloads) {
            if(download.getDownloadUrl().equals(url))
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return downloads.isEmpty();
    }

    /**
     * Returns the first entry with this id, or null when none matches.
     */
    public Download getById(int id) {
        for(Download d : downloads) {
            if(d.getId() == id)
                return d;
        }
        return null;
    }

    /**
     * Throws on an out-of-range index instead of returning null.
     */
    public Download get(int index) {
        return downloads.get(index);
    }

    public void add(Download download) {
        // Inserting at 0 keeps the newest download first, so the listener always receives position
        // 0.
        downloads.add(0, download);
        if(changeListener != null)
            changeListener.onAdd(0);
    }

    public void removeById(int id) {
        // -1 marks no match; an unknown id changes nothing and fires no event.
        int i = -1;
        for(int n = 0; n < downloads.size(); n++) {
            if(downloads.get(n).getId() == id) {
                i = n;
                break;
            }
        }
        if(i != -1) {
            downloads.remove(i);
            if(changeListener != null)
                changeListener.onRemove(i);
        }
    }

    public void remove(int index) {
        downloads.remove(index);
        if(changeListener != null)
            changeListener.onRemove(index);
    }

    public void cancel(int index) {
        Download download = get(index);
        if(download != null)
            download.cancel();
    }

    public void cancelById(int id) {
        Log.e("cancelId", id + "");
        Download download = getById(id);
        Log.e("cancel", download + "");
        if(download != null)
            download.cancel();
    }

    public void restart(int index) {
        Download download = get(index);
        if(download != null) {
            // The existing file is deleted before start is called again.
            download.deleteFile();
            download.start();
        }
    }

    public void restartById(int id) {
        Download download = getById(id);
        if(download != null) {
            download.deleteFile();
            download.start();
        }
    }

    public void pause(int index) {
        Download download = get(index);
        if(download != null)
            download.pause();
    }

    public void pauseById(int id) {
        Download download = getById(id);
        if(download != null)
            download.pause();
    }

    public void resume(int index) {
        Download download = get(index);
        if(download != null)
            download.resume();
    }

    public void resumeById(int id) {
        Download download = getById(id);
        if(download != null)
            download.resume();
    }

    public void start(int index) {
        Download download = get(index);
        if(download != null)
            download.start();
    }

    public void startById(int id) {
        Download download = getById(id);
        if(download != null)
            download.start();
    }

    /**
     * Connecting, downloading and paused count as running; the service stops when none remain.
     */
    public boolean isDownloading() {
        for(Download download : downloads) {
            if(download.getStatus() == Download.STATUS_DOWNLOADING ||
                    download.getStatus() == Download.STATUS_CONNECTING ||
                    download.getStatus() == Download.STATUS_PAUSE)
                return true;
        }
        return false;
    }

    public void clear() {
        ArrayList<Integer> positions = new ArrayList<>();
        // Walks backwards so removing an entry does not shift the indexes still to be visited;
        // with five entries where 1 and 3 are finished, it removes 3, then 1, and reports [3, 1],
        // which a listener can remove in that order.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            Download download = downloads.get(i);
            if(download.getStatus() == Download.STATUS_CANCEL
                    || download.getStatus() == Download.STATUS_PREPARED
                    || download.getStatus() == Download.STATUS_ERROR
                    || download.getStatus() == Download.STATUS_SUCCESS) {
                downloads.remove(i);
                positions.add(i);
            }
        }

        // No event fires when nothing was removed.
        if(positions.size() > 0) {
            if (changeListener != null)
                changeListener.onClear(positions.toArray(new Integer[0]));
        }
    }

    interface ChangeListener {
        void onAdd(int position);
        void onRemove(int position);
        void onClear(Integer[] positions);
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public int size() {
        return downloads.size();
    }

    public int indexOf(Download download) {
        return downloads.indexOf(download);
    }
}
