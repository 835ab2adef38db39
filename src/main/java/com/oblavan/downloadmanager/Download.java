package com.oblavan.downloadmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;

import androidx.preference.PreferenceManager;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.classes.FileWrapper;
import com.oblavan.android_util.classes.RepeatTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Download class that implement download of file,
 * track download progress and manage download actions like pause or cancel
 */
public class Download {

    private static final String LOG_TAG = "Download";
    private final static Pattern quotedFilenamePattern = Pattern.compile("filename=\"(.+)\"");
    private final static Pattern plainFilenamePattern = Pattern.compile("filename=(.+)");

    //Download status constants
    public final static int STATUS_NO_INIT       = -1; // initial status constant
    public final static int STATUS_PREPARED      = 0;  /* this status means that download has been prepared
            but not started, it can moved into download state via start method */
    public final static int STATUS_CONNECTING    = 1;  /* The download started but we are waiting server
            response in order to receive file server informations */
    public final static int STATUS_DOWNLOADING   = 2;  // the file is downloading
    public final static int STATUS_CANCEL        = 3;  // the file download'd canceled
    public final static int STATUS_ERROR         = 4;  // error during download -> the file was not downloaded
    public final static int STATUS_SUCCESS       = 5;  // successfully downloaded'd
    public final static int STATUS_PAUSE         = 6;  // the file download is paused

    private final static String ID_GEN_PREFERENCE_KEY = "id_gen_3496_download_manager";
    private final static String FILENAME_UNKNOWN = "unknown";

    /**
     * Default progress period
     */
    private int progressPeriod;

    /**
     * Downloaded bytes per progress period
     */
    private long readBytes;

    /**
     * Progress task handler
     */
    private transient RepeatTask progressTask;

    //Multithread synchronize fields
    private transient Object multiThreadMonitor;
    private transient Object multiThreadPauseMonitor;
    private transient boolean multiThreadFinished;
    private transient int multiThreadRunning;

    private transient Callback callback;
    private transient ContextProvider contextProvider;

    private int id;                 //unique gemerated id
    private int status;             //download status
    private boolean cancel;         //flag indicating that the download has ben canceled
    private boolean pause;          //flag indicating that the download has ben paused

    private int progress;           //(0-100)
    private long downloaded;        //currently downloaded file size
    private long speed;

    private String downloadUrl;             // url from where file has been downloaded
    private DownloadInfo downloadInfo;      //downloaded file informations (filename,length,mime-type)

    private int threadCount;
    private FileWrapper downloadDir;
    private FileWrapper targetFile;
    private FileWrapper file;

    private transient Exception error;
    private String resolvedFilename;
    private String suggestedFilename;

    /**
     * Create new download object.
     * After creating object it has to be initialized via {@link #initialize(String, FileWrapper, String)}
     * or {@link #initialize(String, FileWrapper)} before starting it;
     * @param contextProvider object that provide android activity context
     */
    public Download(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        this.progressPeriod = 1000;
        // generateDownloadId reads preferences through context(), so contextProvider must already
        // be assigned by the line above.
        this.id = generateDownloadId();
        threadCount = 3;
        this.status = STATUS_NO_INIT;
    }

    /**
     * Initialize download object with given download parameters
     * @param downloadUrl url of file to be downloaded
     * @param downloadDir directory where file will be downloads.
     * @param filename file name to be saved
     */
    public void initialize(String downloadUrl, FileWrapper downloadDir, String filename) {
        this.downloadDir = downloadDir;
        // The wrapper calls context() on each use, so a provider set later through
        // setContextProvider is picked up.
        this.downloadDir.provideContext(new FileWrapper.ContextProvider() {
            @Override
            public Context getContext() {
                return context();
            }
        });
        this.downloadUrl = downloadUrl;
        // Stays "unknown" until start() resolves the file.
        this.resolvedFilename = FILENAME_UNKNOWN;
        this.suggestedFilename = filename;
        status = STATUS_PREPARED;
    }

    /**
     * Initialize download object with given download parameters
     * @param downloadUrl url of file to be downloaded
     * @param target target file,
     */
    public void initialize(String downloadUrl, FileWrapper target) {
        this.targetFile = target;
        this.targetFile.provideContext(new FileWrapper.ContextProvider() {
            @Override
            public Context getContext() {
                return context();
            }
        });
        this.downloadUrl = downloadUrl;
        // A target file takes precedence over a directory when the file is resolved in start().
        this.suggestedFilename = null;
        status = STATUS_PREPARED;
    }

    /**
     * Asynchronously download file and notify through the callback its status,
     * progress or possible errors.
     * The download must be initialized via {@link #initialize} before starting it.
     * Nothing happens if the download is not initialized or is already running or paused.
     */
    public void start() {
        // A download can be restarted from PREPARED, CANCEL, ERROR or SUCCESS.
        if(status == STATUS_NO_INIT || status == STATUS_CONNECTING || status == STATUS_DOWNLOADING ||
                status == STATUS_PAUSE) return;

        // Counters and the last run's error are reset so that a restart reports progress from zero.
        this.cancel = false;
        this.pause = false;
        error = null;
        this.progress = 0;
        downloaded = 0;
        readBytes = 0;
        speed = 0;
        file = null;
        // The info request and everything in onSuccess run on the network thread.
        // downloadMultiThread therefore blocks that thread, not the caller, while it waits for
        // workers and pauses.
        getDownloadInfo(downloadUrl, new DownloadInfoListener() {
            @Override
            public void onSuccess(DownloadInfo downloadInfo) {
                Download.this.downloadInfo = downloadInfo;

                /*
                    if download has been initialed with a target file on creation time,
                    we use it as download file
                 */
                if(targetFile == null) {
                    /*
                        If download has been initialized with a file directory and
                        a possible filename on creation time, we determine its name and extension
                        accessing to previously retrieved downloadInfo object
                        we assign now the download file from provided directory,
                        we store it in file private field and we provide to return it to onSuccess callback
                    */
                    if(downloadDir != null) {
                        file = resolveFile(downloadInfo, suggestedFilename);
                        if(file != null) resolvedFilename = file.getName();
                    }
                }
                else {
                    file = targetFile;
                    resolvedFilename = file.getName();
                }

                //start download only if file has been resolved
                if(file != null) {
                    // Ranged chunks need both range support and a known size. getContentLength
                    // returns -1 when the size is unknown, and then the single-stream path is
                    // used.
                    if(Download.this.downloadInfo.acceptRanges() && Download.this.downloadInfo.getLength() != -1) {
                        //if server accept multithread connection we will choose multithread download
                        downloadMultiThread(downloadUrl, file, downloadInfo);
                    }
                    else {
                        //if server doesn't accept multithread connection we will choose single thread download
                        downloadSingleThread(downloadUrl, file);
                    }
                }
                else {
                    /*
                        If we encounter an error with file resolution we signal it
                        through correct call back and we exit download procedure
                     */
                    status = STATUS_ERROR;
                    if(callback != null) callback.onError(Download.this, new FileResolveException());
                }
            }

            @Override
            public void onError(Exception e) {
                //we encounter an error with connection procedure, we signal it and terminate download
                status = STATUS_ERROR;
                if(callback != null) callback.onError(Download.this, e);
            }
        });
    }

    /**
     * Methods that connect to server and retrieve informations about downloading file
     * (length, range support, mime type and filename) without reading the real content
     */
    private void getDownloadInfo(final String url, final DownloadInfoListener downloadInfoListener) {
        status = STATUS_CONNECTING;
        final DownloadInfo downloadInfo = new DownloadInfo();
        // create new thread to execute net operation
        Thread netThread = new Thread(){
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    //connect to url
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    // The callback gets the connection before connect(), while request properties
                    // and timeouts can still be set on it.
                    if(callback != null) callback.onConnect(Download.this, conn);
                    conn.connect();

                    //check response code
                    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                        throw new InvalidResponseException();
                    }
                    // An empty body is rejected. An unknown length (-1) is accepted and leads to
                    // the single-stream path.
                    if(conn.getContentLength() == 0) throw new InvalidResponseException();

                    //read and store download file informations
                    int contentLength = conn.getContentLength();
                    downloadInfo.setLength(contentLength);
                    String headerAcceptRanges =  conn.getHeaderField("Accept-Ranges");
                    // An Accept-Ranges value of "none" means the server refuses ranges. Any other
                    // value, such as "bytes", enables chunked download.
                    if(headerAcceptRanges != null && !headerAcceptRanges.equals("none")) {
                        downloadInfo.setAcceptRanges(true);
                    }
                    String mimeType = conn.getContentType();
                    // Parameters are dropped, e.g. "text/html; charset=utf-8" becomes "text/html",
                    // so MimeTypeMap can map the bare type.
                    if(mimeType != null && mimeType.contains(";")) {
                        mimeType = mimeType.substring(0, mimeType.indexOf(";"));
                    }
                    downloadInfo.setMimeType(mimeType);
                    String contentDisp = conn.getHeaderField("Content-Disposition");
                    if(contentDisp != null){
                        // The quoted form is tried first so the quotes are not kept in the name.
                        // The unquoted form takes the rest of the header, e.g. "attachment;
                        // filename=a.txt" gives "a.txt".
                        Matcher quotedMatcher = quotedFilenamePattern.matcher(contentDisp);
                        Matcher plainMatcher = plainFilenamePattern.matcher(contentDisp);
                        String headerFilename = null;
                        if(quotedMatcher.find()) {
                            // Directory parts from the header are stripped. A name that is empty,
                            // "." or ".." yields null and is ignored.
                            headerFilename = baseName(quotedMatcher.group(1));
                        }
                        else if(plainMatcher.find()) {
                            headerFilename = baseName(plainMatcher.group(1));
                        }
                        if(headerFilename != null) {
                            downloadInfo.setFilename(headerFilename);
                        }
                    }
                    /*
                        we notify success and we send retrieved informations
                        through success callback
                     */
                    downloadInfoListener.onSuccess(downloadInfo);
                } catch (Exception e) {
                /*
                    if we encounter an exception we notify error and
                    send generated Exception through error callback
                 */
                    downloadInfoListener.onError(e);
                } finally{
                    // Only the headers were needed. The connection is closed without reading the
                    // body, and the download opens new connections.
                    if(conn != null) conn.disconnect();
                }
            }
        };
        netThread.start();
    }

    /**
     * Resolve file that will be used for download given up information and suggested filename
     * The resulted filename will be composed in following format: filename[.extension]
     * The filename will be resolved with following priority:
     * 1. first try suggested filename obtained from extra info
     * 2. then try to retrieve filename from downloadInfo parameters
     * 3. Finally if for some reason we can't find any good
     *    filename, we use an unique file id of file.
     * The resulted extension will be resolved with following priority:
     * 1. try to retrieve extension from suggested filename
     * 2. try retrieve extension from filename obtained by response
     * 3. try to get extension from mime type archived from response
     * 4. if we can't get extension from any source we will no set the final extension to filename
     * Note: We want that downloaded file will not be overwritten. For this reason the file
     * is taken as a not existing child of download directory.
     * @param filename extra given filename
     * @return resolved file
     */
    private FileWrapper resolveFile(DownloadInfo downloadInfo, String filename) {
        // A null suggested name is treated like an empty one, so the header or the id decides the
        // name.
        if(filename == null) filename = "";
        //resolve final filename with extension
        if(filename.length() > 0) {
            String ext = FileUtil.getFileExtension(filename);
            //filename with no extension
            if(ext.length() == 0) {
                // A suggested name without an extension borrows one, first from the header
                // filename and otherwise from the mime type. Example: "report" with header name
                // "data.pdf" becomes "report.pdf".
                if(downloadInfo.getFilename() != null)  {
                    ext = FileUtil.getFileExtension(downloadInfo.getFilename());
                }
                else if(downloadInfo.getMimeType() != null) {
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(downloadInfo.getMimeType());
                }
                if(ext != null && ext.length() > 0)
                    filename += "." + ext;
            }
        }
        //we not have extra provided filename
        else {
            //get filename from download info
            if(downloadInfo.getFilename() != null) {
                filename = downloadInfo.getFilename();
            }
            //if we don't have filename we try to get extension from mime type
            else if(downloadInfo.getMimeType() != null) {
                //we try to obtain file extension from mime type
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(downloadInfo.getMimeType());
                // Without any name, the download id is used. Example: id 100001 with mime
                // "image/png" gives "100001.png", and a mime type with no extension gives "100001".
                filename = id + "";
                if(ext != null && ext.length() > 0) {
                    filename += "." + ext;
                }
            }
            else {
                filename = id + "";
            }
        }
        //We want that the downloaded file will not be overwritten.
        //We check if file with that name already exists and we correct it if necessary
        FileWrapper file = downloadDir.getNotExistChild(filename);
        if(file == null) return null;
        file.provideContext(new FileWrapper.ContextProvider() {
            @Override
            public Context getContext() {
                return context();
            }
        });
        return file;
    }

    /*
        DOWNLOAD PROCEDURES
     */

    /**
     * Define Progress task that will compute download speed
     * Every 'progressPeriod' milliseconds it compute the number of readBytes
     * accumulated in that period and it report it through callback onProgress
     * @return RepeatTask
     */
    private RepeatTask getProgressTask() {
        return new RepeatTask(new Runnable() {
            @Override
            public void run() {
                if(downloadInfo != null) {
                    // Speed is in bytes per second and is scaled by the period. Example: 131072
                    // bytes in a 500 ms period gives 262144 B/s. A progressPeriod of zero makes
                    // this long division throw. The per-period counter is read and reset under
                    // the lock the workers add to it with, so the next speed covers only the next
                    // period and no bytes are lost.
                    synchronized (Download.this) {
                        speed = readBytes * 1000 / progressPeriod;
                        readBytes = 0;
                    }
                    if(downloadInfo.getLength() != -1) {
                        // Example: 393216 of 1048576 bytes gives 37, because the cast truncates.
                        // With an unknown length (-1) progress stays 0.
                        progress = (int) (((double) downloaded / downloadInfo.getLength()) * 100);
                    } else {
                        progress = 0;
                    }
                    if(callback != null) {
                        callback.onProgress(Download.this, progress, downloaded, downloadInfo.getLength(), speed);
                    }
                }
            }
        }, progressPeriod, progressPeriod);
    }

    /*
        MULTITHREAD DOWNLOAD
     */

    /**
     * Method that perform download operation with multithread strategy
     */
    private void downloadMultiThread(final String url, final FileWrapper file, DownloadInfo downloadInfo) {
        List<DownloadChunck> chuncks = resolveChunks(downloadInfo.getLength());
        // Fresh monitors for each run, so waits from an earlier run are not shared.
        multiThreadMonitor = new Object();
        multiThreadPauseMonitor = new Object();
        progressTask = getProgressTask();
        status = STATUS_DOWNLOADING;
        if(callback != null) callback.onStart(this, downloadInfo);
        // Each pass restarts the workers on the same chunk list. Completed chunks are skipped by
        // selectChunck, so a resume fetches only what is left.
        while(true) {
            //we prepare download
            multiThreadFinished = false;
            multiThreadRunning = threadCount;
            //start progress timer
            progressTask.start();
            // Each worker keeps pulling chunks until none is free, so threadCount bounds the
            // number of parallel range requests.
            for(int i = 0; i < threadCount; i++) {
                //download chunks
                downloadChunks(url, file, chuncks);
            }
            //wait for threads stop
            synchronized (multiThreadMonitor) {
                // The loop re-checks the flag, so a wakeup without the flag set keeps waiting.
                while (!multiThreadFinished) {
                    try {
                        // An interrupt is ignored and the wait continues.
                        multiThreadMonitor.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            progressTask.cancel();
            // Without a pause, the workers stopped because chunks ran out, or because of a cancel
            // or an error. The outcome is decided below.
            if(!pause) break;
            //if we get pause we report speed zero, pause status and a pause callback
            speed = 0;
            readBytes = 0;
            status = STATUS_PAUSE;
            if(callback != null) callback.onPause(this);
            //wait for pause stop
            synchronized (multiThreadPauseMonitor) {
                // resume() clears pause before notifying, and the loop re-checks it, so a wakeup
                // while still paused keeps waiting.
                while (pause) {
                    try {
                        multiThreadPauseMonitor.wait();
                    } catch (InterruptedException e) {
                        //we suppress interruption
                    }
                }
            }
            //if not cancel restart download
            if(!cancel) {
                status = STATUS_DOWNLOADING;
                if(callback != null) callback.onResume(this);
            }
            else break;
        }
        // Cancel is checked before error, so a cancelled download reports onCancel even if a
        // worker also recorded an error.
        if(cancel) {
            deleteFile();
            status = STATUS_CANCEL;
            if(callback != null) callback.onCancel(this);
        }
        else if(error != null) {
            deleteFile();
            status = STATUS_ERROR;
            if(callback != null) callback.onError(this, error);
        }
        else {
            status = STATUS_SUCCESS;
            if(callback != null) callback.onSuccess(this, file);
        }
    }


    /**
     * Resolve download io chunk for multi thread download strategy
     * @return List<DownloadChunck>
     */
    private List<DownloadChunck> resolveChunks(long fileSize) {
        List<DownloadChunck> chuncks = new ArrayList<>();
        int defaultStart = 0;
        while(defaultStart < fileSize) {
            // Chunks are 131072 bytes, and the last one takes the remainder. Example: a file of
            // 300000 bytes gives starts 0, 131072 and 262144 with sizes 131072, 131072 and 37856.
            long defaultSize = 1024 * 128;
            if(defaultStart + defaultSize > fileSize) {
                defaultSize = fileSize - defaultStart;
            }
            long startIndex = defaultStart;
            long endIndex = startIndex + defaultSize;
            DownloadChunck chunck = new DownloadChunck(defaultSize, startIndex, endIndex);
            chuncks.add(chunck);
            // Stop once a chunk reaches the end of the file, so no zero-size chunk is added.
            if(endIndex >= fileSize) {
                break;
            }
            // fileSize comes from an int content length, so the int cast of the next start cannot
            // exceed the range of the length itself.
            defaultStart = (int) (startIndex + 1024 * 128);
        }
        return chuncks;
    }

    /**
     * Execute chunk operations
     */
    private void downloadChunks(final String url, final FileWrapper file, final List<DownloadChunck> chuncks) {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                DownloadChunck chunck = selectChunck(chuncks);
                while(chunck != null) {
                    HttpURLConnection connection = null;
                    InputStream input = null;
                    FileOutputStream output = null;
                    try {
                        //connect to url
                        URL u = new URL(url);
                        connection = (HttpURLConnection) u.openConnection();
                        //start read seek
                        connection.setRequestProperty("Range", "bytes=" + chunck.getStart() + "-" + chunck.getEnd());
                        connection.connect();
                        // Only 206 Partial Content is accepted. A server that ignores Range and
                        // answers 200 makes the chunk fail with an error.
                        if(connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            throw new InvalidResponseException();
                        }
                        input = connection.getInputStream();
                        output = file.getOutputStream();
                        //seek output to chunk start position
                        output.getChannel().position(chunck.getStart());
                        //read the data bytes
                        int bytesRead;
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = input.read(buffer)) != -1) {
                            // Pause and cancel are checked after a read but before the write, so
                            // the bytes just read are dropped. The chunk is not marked complete,
                            // and after a resume it is fetched again from its start offset.
                            if(pause) throw new PauseException();
                            if(cancel) throw new CancelException();
                            synchronized (Download.this) {
                                readBytes += bytesRead;
                            }
                            output.write(buffer, 0, bytesRead);
                        }
                        chunck.setComplete(true);
                        // The total grows by the whole chunk size only once the chunk completes,
                        // so progress moves in 131072-byte steps. readBytes grows per buffer, so
                        // the speed figure stays smooth.
                        synchronized (Download.this) {
                            downloaded += chunck.getSize();
                        }
                    }
                    catch (Exception e) {
                        // Write failures whose message reports EBADF are not recorded as errors,
                        // and neither are pause or cancel signals. For any of these the chunk is
                        // left incomplete with its downloading flag cleared, so selectChunck can
                        // hand it out again from its start.
                        if(!(e instanceof CancelException) && !(e instanceof PauseException)
                            && (e.getMessage() == null ||
                                (!e.getMessage().contains("write failed: EBADF (Bad file descriptor)") &&
                                !e.getMessage().contains("write failed: EBADF (Bad file number)")))) {
                            error = e;
                        }
                    }
                    finally {
                        if(output != null) try { output.close(); } catch (IOException e) { }
                        if(input != null) try { input.close(); } catch (IOException e) { }
                        if(connection != null) connection.disconnect();
                        chunck.setDownloading(false);
                    }
                    // pause, cancel and error are shared by all workers. Once one is set, every
                    // worker stops taking new chunks after its current one.
                    if(pause || cancel || error != null) break;
                    chunck = selectChunck(chuncks);
                }
                // The last worker to leave its chunk loop sets the flag and notifies.
                synchronized (multiThreadMonitor) {
                    multiThreadFinished = --multiThreadRunning == 0;
                    multiThreadMonitor.notify();
                }
            }
        };
        downloadThread.start();
    }

    /*
        SINGLE THREAD DOWNLOAD
     */

    /**
     * Single thread download strategy
     * Download file in the classical way
     */
    private void downloadSingleThread(final String url, final FileWrapper file) {
        //build progress task
        progressTask = getProgressTask();
        //we prepare download
        Thread downloadThread = new Thread(){
            @Override
            public void run() {
                progressTask.start();
                status = STATUS_DOWNLOADING;
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;

                try {
                    //connect to url
                    URL u = new URL(url);
                    connection = (HttpURLConnection) u.openConnection();
                    connection.connect();
                    //we check response code
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new InvalidResponseException();
                    }
                    input = connection.getInputStream();
                    output = file.getOutputStream();

                    //we read the data bytes and input stream
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // The single-stream path checks only cancel. pause() is allowed only when
                        // the download is resumable, which selects the chunked path.
                        if(cancel) throw new CancelException();
                        downloaded += count;
                        synchronized (Download.this) {
                            readBytes += count;
                        }
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // A cancel is reported through onCancel below, not as an error.
                    if(!(e instanceof CancelException))
                        error = e;
                } finally {
                    if (output != null) try {
                        output.close();
                    } catch (IOException e) {
                    }
                    if (input != null) try {
                        input.close();
                    } catch (IOException e) {
                    }
                    if (connection != null) connection.disconnect();
                }
                // Periodic reports stop before the final status and callback are set.
                progressTask.cancel();
                if(cancel) {
                    deleteFile();
                    status = STATUS_CANCEL;
                    if (callback != null) callback.onCancel(Download.this);
                }
                else if(error != null) {
                    deleteFile();
                    status = STATUS_ERROR;
                    if (callback != null) callback.onError(Download.this, error);
                }
                else {
                    status = STATUS_SUCCESS;
                    if(callback != null) callback.onSuccess(Download.this, file);
                }
            }
        };
        downloadThread.start();
    }


    /*
        OTHER METHODS
     */


    /**
     * Method that retrieve a DownloadChunk by given
     * chunk list or null if not found
     * @param chuncks list of download chunk elements
     * @return DownloadChunk in not complete state
     */
    private synchronized DownloadChunck selectChunck(List<DownloadChunck> chuncks) {
        // Chunks are handed out in list order. The chosen one is marked downloading under the
        // lock, so other workers skip it.
        for(DownloadChunck chunck : chuncks) {
            if(!chunck.isDownloading() && !chunck.isComplete()) {
                chunck.setDownloading(true);
                return chunck;
            }
        }
        return null;
    }

    /**
     * Return true if server accepts range requests and sends the size, so download can be paused and resumed
     */
    public boolean isResumable() {
        // Ranges make pause and resume possible, because unfinished chunks can be requested again.
        // Without a known size the single-stream path is used, which cannot pause.
        return downloadInfo != null && downloadInfo.acceptRanges() && downloadInfo.getLength() != -1;
    }

    /**
     * Resumes current paused download.
     * If download is not paused, this method does nothing.
     */
    public void resume() {
        // pause is cleared only when status is PAUSE. The multithread loop sets that status only
        // after all workers have stopped, so a resume called before then has no effect.
        if(status == STATUS_PAUSE) {
            pause = false;
            if(multiThreadPauseMonitor != null) {
                synchronized (multiThreadPauseMonitor) {
                    multiThreadPauseMonitor.notify();
                }
            }
        }
    }

    /**
     * Cancel current download and delete eventually downloaded file
     */
    public void cancel() {
        if(status == STATUS_CONNECTING || status == STATUS_DOWNLOADING || status == STATUS_PAUSE) {
            cancel = true;
            // cancel is set before resume wakes the paused loop. The loop then sees cancel,
            // breaks, deletes the file and reports onCancel.
            if(status == STATUS_PAUSE) {
                resume();
            }
        }
    }

    /**
     * Check if current download has been paused
     */
    public boolean isPause() {
        return pause;
    }

    /**
     * Pauses current download.
     * This feature depends by the server supported
     * resources range headers.
     */
    public void pause() {
        // Pausing works by re-requesting unfinished chunks by range, so it is allowed only when
        // the download is resumable and running.
        if(isResumable() && status == STATUS_DOWNLOADING) {
            pause = true;
        }
    }

    /**
     * Return download status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set download status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Return number of thread used by download process
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Set number of thread used by multithread download
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Returned the downloading file name,
     * independently from the way it was given
     * to the object (url or file given)
     * @return : filename (without directory)
     */
    public String getResolvedFilename() {
        return resolvedFilename;
    }

    public String getSuggestedFilename() {
        return suggestedFilename;
    }

    /**
     * Get actual process speed in bytes per second
     */
    public long getSpeed() {
        return speed;
    }

    /**
     * Return true if download has been canceled
     */
    public boolean isCancel() {
        return cancel;
    }

    /**
     * Get actual download progress value (0-100)
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Get actually downloaded file size
     */
    public long getDownloaded() {
        return downloaded;
    }

    /**
     * Get total size
     */
    public long getTotal() {
        // -1 means the size is unknown, either because no info has been fetched yet or because the
        // server sent no length.
        if(downloadInfo != null) {
            return downloadInfo.getLength();
        }
        else return -1;
    }

    /**
     * Get progress fire period
     */
    public int getProgressPeriod() {
        return progressPeriod;
    }

    /**
     * Set progress fire period
     */
    public void setProgressPeriod(int progressPeriod) {
        this.progressPeriod = progressPeriod;
    }

    /**
     * Set download call back
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Get generated id
     */
    public int getId() {
        return id;
    }

    //---- SETTER/GETTER/UTILS --------------------------------------------------------------

    private static String baseName(String name) {
        // Cuts after the last '/' or '\'. Example: "x/y\\r.pdf" gives "r.pdf". With no separator,
        // -1 + 1 = 0 keeps the whole name, and a trailing separator leaves an empty base.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if(base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    /**
     * The counter is persisted under a fixed key and starts at 100001. commit() writes
     * synchronously, so the next instance reads the incremented value.
     */
    private int generateDownloadId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context());
        int generatedId = sp.getInt(ID_GEN_PREFERENCE_KEY, 100001);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(ID_GEN_PREFERENCE_KEY, generatedId + 1);
        spe.commit();
        return generatedId;
    }

    interface ContextProvider {
        Context getContext();
    }

    private class FileResolveException extends Exception {
        FileResolveException() {
            super("Impossible to resolve output file");
        }
    }

    private class InvalidResponseException extends Exception {
        InvalidResponseException() {
            super("Invalid response received from server");
        }
    }

    /**
     * PauseException and CancelException only break a worker's read loop. They are never stored as
     * an error.
     */
    private class PauseException extends Exception { }

    private class CancelException extends Exception { }

    /**
     * Delete download binary
     * @return true if file has been deleted
     */
    public boolean deleteFile() {
        // Returns false when no file was resolved.
        if(file != null) {
            return file.delete();
        }
        return false;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    private void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public DownloadInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    public FileWrapper getFile() {
        return file;
    }

    private void setFile(FileWrapper file) {
        this.file = file;
    }

    //---- PRIVATE CLASSES --------------------------------------------------------------

    private interface DownloadInfoListener {
        void onSuccess(DownloadInfo downloadInfo);
        void onError(Exception e);
    }

    public interface Callback {
        void onConnect(Download download, HttpURLConnection connection);
        void onStart(Download download, DownloadInfo downloadInfo);
        void onProgress(Download download, int progress, long downloaded, long total, long speed);
        void onPause(Download download);
        void onResume(Download download);
        void onSuccess(Download download, FileWrapper file);
        void onCancel(Download download);
        void onError(Download download, Exception e);
    }

    /**
     * Returns null when no provider is set.
     */
    private Context context() {
        if(contextProvider != null) {
            return contextProvider.getContext();
        }
        return null;
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        if(downloadDir != null) {
            downloadDir.provideContext(new FileWrapper.ContextProvider() {
                @Override
                public Context getContext() {
                    return context();
                }
            });
        }
        if(targetFile != null) {
            targetFile.provideContext(new FileWrapper.ContextProvider() {
                @Override
                public Context getContext() {
                    return context();
                }
            });
        }
        if(file != null) {
            file.provideContext(new FileWrapper.ContextProvider() {
                @Override
                public Context getContext() {
                    return context();
                }
            });
        }
    }
}
