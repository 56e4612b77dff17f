/*
 * Downloads the entry's URL with HTTP GET into its resolved file, retrying up to MAX_ATTEMPT times
 * after failures with a 5-second wait between tries. Other threads control it through the volatile
 * flags set by pause, resume, cancel and cancelByError, which the read loop checks between
 * buffers. cancel and cancelByError also interrupt the worker thread. Results go to the
 * ThreadListener with this thread's index, and state is set to codes that isDownloading and
 * isPaused compare against. Writes go through a RandomAccessFile opened in "rwd" mode, at the
 * range start for range downloads and at 0 otherwise.
 */
package app.download;

import app.log.Logger;
import app.util.BaseWorker;
import app.util.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 整个的下载线程
 */
public class DownloadThread extends BaseWorker {
    private ThreadListener listener = null;
    /**
     * 文件的保存路径
     */
    private String filePath;
    /**
     * 下载线程的索引
     */
    private int index;
    /**
     * 下载的开头位置
     */
    private int startPos;
    /**
     * 下载的结尾位置
     */
    private int endPos;
    /**
     * 下载的URL
     */
    private String url;
    /**
     * 是否暂停
     */
    private volatile boolean paused = false;
    /**
     * pause 那个回调只通知一次
     */
    private volatile boolean pauseNotified = false;
    /**
     * 是否取消
     */
    private volatile boolean canceled = false;
    /**
     * 是否错误终止
     */
    private volatile boolean errored = false;
    /**
     * 是否使用分段下载
     */
    private volatile boolean useRange = false;
    /**
     * 下载状态
     */
    private volatile int state;
    /**
     * 运行下载的线程，取消时中断它
     */
    private volatile Thread worker;

    /**
     * The check happens before the increment, so up to six attempts run (attempt 0 through 5)
     * before the error is reported.
     */
    private final static int MAX_ATTEMPT = 5;

    /**
     * The URL and path are read once here, so changes made to the entry later do not reach this
     * thread.
     */
    public DownloadThread(DownloadEntry item, int index, int startPos, int endPos, ThreadListener listener) {
        this.name = "InAppDownloadThread";
        this.url = item.downloadUrl;
        this.index = index;
        this.startPos = startPos;
        this.endPos = endPos;
        item.getFileName();
        this.filePath = item.resolveAbsFilePath();
        this.listener = listener;
        // Range requests are used only when the entry both wants them and the server supports
        // them.
        this.useRange = item.isUseRange && item.isSupportRange;
    }

    /**
     * Implemented by DownloadTask. index selects the slot in its threadStates array.
     */
    interface ThreadListener {
        void onThreadCompleted(int index);

        void onThreadError(int index, String error);

        void onThreadResumed(int index);

        void onThreadPaused(int index);

        void onThreadCanceled(int index);

        void onThreadProgress(int index, int progress, boolean forceUpdate);

        void onThreadRetry(int index);
    }

    @Override
    public void run() {
        boolean force = false;
        // 当前写入的位置，分段下载时从开头位置继续
        int startPosition = useRange ? startPos : 0;
        int attempt = 0;
        // 重新下载前已写入的位置，重试时到达该位置之前不强制刷新进度
        int lastPosition = 0;
        // Stored so that cancel and cancelByError can interrupt this thread.
        worker = Thread.currentThread();
        while (true) {
            try {
                File file = new File(filePath);
                state = 3;
                InputStream inputStream = null;
                HttpURLConnection connection = null;
                RandomAccessFile randomAccessFile = null;
                try {
                    Logger.debug("InAppDlThread", "start downloadUrl: " + url);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(15 * 1000);
                    connection.setReadTimeout(15 * 1000);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Charset", "UTF-8");
                    // Asks for an uncompressed body, so the bytes read are the file's own bytes.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int seekPosition = 0;
                    if (useRange) {
                        // HTTP byte ranges include both ends, and endPos is passed as received.
                        connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPos);
                        Logger.verbose("InAppDlThread", "use range download, startPos: " + startPosition + ", endPos: " + endPos);
                        seekPosition = startPosition;
                    }
                    connection.connect();
                    // In "rwd" mode each write of file content is flushed to storage before write
                    // returns.
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    randomAccessFile.seek(seekPosition);
                    int responseCode = connection.getResponseCode();
                    connection.getContentLength();
                    if (responseCode == 200 || responseCode == 206) {
                        int length = 0;
                        byte[] buf = new byte[1024 * 10];
                        inputStream = connection.getInputStream();
                        while ((length = inputStream.read(buf)) != -1) {
                            // Checked after each read and before writing. The partial file is
                            // deleted. An error stop is reported through onThreadError, and a
                            // plain cancel through onThreadCanceled.
                            if (canceled || errored) {
                                Logger.error("InAppDlThread", "user interrupt apk download task");
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (listener != null && errored) {
                                    listener.onThreadError(index, "cancel manually by error");
                                } else if (listener != null) {
                                    listener.onThreadCanceled(index);
                                }
                                return;
                            }
                            randomAccessFile.write(buf, 0, length);
                            startPosition += length;
                            // The first attempt always forces updates. A retry forces them only
                            // once it catches up with the old position. For example, if the first
                            // attempt reached 40,000 bytes, progress up to 40,000 is reported
                            // without forcing.
                            if (attempt <= 0 || startPosition >= lastPosition) {
                                force = true;
                            }
                            if (listener != null) {
                                listener.onThreadProgress(index, length, force);
                            }
                            // 处理是否暂停
                            while (paused) {
                                state = 4;
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException e) {
                                    continue;
                                }
                                if (canceled || errored) {
                                    break;
                                }
                                if (paused) {
                                    // 只在是暂停的情况下，通知一次
                                    if (listener != null && !pauseNotified) {
                                        listener.onThreadPaused(index);
                                        pauseNotified = true;
                                    }
                                }
                            }

                            // Reset so each buffer decides again whether to force an update.
                            force = false;
                        }
                        // This paused branch does not return, so control moves on to the retry
                        // step after the try.
                        if (paused) {
                            Logger.debug("InAppDlThread", "download thread -> pause");
                            state = 4;
                            if (listener != null) {
                                listener.onThreadPaused(index);
                            }
                        } else if (canceled) {
                            Logger.debug("InAppDlThread", "download thread -> cancel");
                            state = 6;
                            if (listener != null) {
                                listener.onThreadCanceled(index);
                            }
                            return;
                        } else if (errored) {
                            Logger.debug("InAppDlThread", "download thread -> error");
                            state = 8;
                            if (listener != null) {
                                listener.onThreadError(index, "cancel manually by error");
                            }
                            return;
                        } else {
                            Logger.debug("InAppDlThread", "download thread -> completed");
                            state = 7;
                            if (listener != null) {
                                listener.onThreadCompleted(index);
                            }
                            return;
                        }
                    } else {
                        // A status other than 200 or 206 is reported as an error at once, with no
                        // retry.
                        Logger.error("InAppDlThread", "download with server error, code: " + responseCode);
                        state = 8;
                        if (listener != null) {
                            listener.onThreadError(index, "server error:" + responseCode);
                        }
                        return;
                    }
                } catch (Throwable th) {
                    Logger.error("InAppDlThread", "download apk, url: " + url + " failed, " + th.getMessage());
                    // Without ranges the partial file is deleted. The position reached is kept in
                    // lastPosition, and the next attempt starts at 0.
                    if (!useRange && file.exists()) {
                        file.delete();
                        lastPosition = startPosition;
                        startPosition = 0;
                    }
                    // A pause reports and then falls through to the retry step. A cancel deletes
                    // the file and returns. A plain error also goes on to the retry.
                    if (paused) {
                        Logger.error("InAppDlThread", "user pause download task");
                        state = 4;
                        if (listener != null) {
                            listener.onThreadPaused(index);
                        }
                    } else if (canceled) {
                        Logger.error("InAppDlThread", "user cancel download task");
                        state = 6;
                        file.delete();
                        if (listener != null) {
                            listener.onThreadCanceled(index);
                        }
                        return;
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inputStream != null) {
                        IoUtils.closeQuietly(inputStream);
                    }
                    if (randomAccessFile != null) {
                        IoUtils.closeQuietly(randomAccessFile);
                    }
                }
            } catch (Exception e) {
                Logger.debug("InAppDlThread", "http client execute error:" + e.getMessage());
            } catch (AssertionError e) {
                Logger.warn("InAppDlThread", "Catch AssertionError to avoid http close crash - " + e.toString());
            }

            // After the last allowed attempt, the thread reports an error and stops.
            if (attempt >= MAX_ATTEMPT) {
                // 重试次数达到上限
                Logger.error("InAppDlThread", "try times: " + attempt + " download apk failed.");
                state = 8;
                if (listener != null) {
                    listener.onThreadError(index, "try " + attempt + " times steal failed");
                }
                break;
            }
            attempt++;
            try {
                // An interrupt ends the wait early, and the retry goes ahead at once.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            if (listener != null) {
                // DownloadTask resets progress here for non-range downloads, which start again
                // from byte 0.
                listener.onThreadRetry(index);
            }
            force = false;
        }
    }

    /**
     * 外部控制暂停
     */
    public void pause() {
        // pauseNotified is cleared so that the new pause produces one onThreadPaused callback.
        Logger.debug("InAppDlThread", "[pause], index: " + index);
        paused = true;
        pauseNotified = false;
    }

    /**
     * 外部控制重新开始
     */
    public void resume() {
        Logger.debug("InAppDlThread", "[resume], index: " + index);
        // Does nothing unless the thread is paused. state is set to 3 before the listener runs, so
        // isDownloading already returns true inside onThreadResumed.
        if (paused && listener != null) {
            paused = false;
            state = 3;
            listener.onThreadResumed(index);
        }
        pauseNotified = false;
    }

    /**
     * 外部控制取消
     */
    public void cancel() {
        // The interrupt wakes the thread from the pause-loop sleep or the retry wait.
        Logger.debug("InAppDlThread", "[cancel], index: " + index);
        canceled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * 判断是否在进行下载
     */
    public boolean isDownloading() {
        // state is 0 until run begins, so a thread that has not started returns false here and
        // from isPaused.
        return state == 3;
    }

    /**
     * 判断是否暂停中
     */
    public boolean isPaused() {
        return state == 4;
    }

    /**
     * 因错误终止下载，标记上标识位
     */
    public void cancelByError() {
        // Used by DownloadTask.onThreadError to stop other threads. The flag makes the read loop
        // report onThreadError instead of onThreadCanceled.
        Logger.debug("InAppDlThread", "[cancelByError], index: " + index);
        errored = true;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
