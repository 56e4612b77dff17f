/*
 * Runs the download for one entry. start uses a known length or first runs a ConnectTask to learn
 * the length and range support. It then either reuses a cached file or starts a DownloadThread.
 * The thread and connect task report back through the callback methods. These update the entry's
 * status, progress and threadStates, and send each change to the handler as a Message whose what
 * code names the event and whose obj is the entry. pause, resume and cancel set volatile flags and
 * pass the request on to the connect task and the threads. The thread callbacks are synchronized,
 * and the task-wide status changes only when every thread slot agrees.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;

import app.log.Logger;
import app.stats.StatsReporter;
import app.task.TaskExecutor;
import app.util.HashUtils;

public class DownloadTask implements ConnectTask.Callback, DownloadThread.ThreadListener {
    /**
     * The same object is mutated by the callbacks and sent as msg.obj, so the handler's receiver
     * sees the live entry, not a snapshot.
     */
    private final DownloadEntry entry;
    // 状态通知
    private final Handler handler;
    // 上下文
    private Context context;
    // 控制暂停和取消
    private volatile boolean paused = false;
    /**
     * Volatile because cancel and the callbacks can run on different threads.
     */
    private volatile boolean canceled = false;
    /**
     * Stays null until startSingleThreadDownload runs. resume uses that null to tell that the
     * pause happened during the length request.
     */
    private DownloadThread[] threads;
    // 线程状态
    private int[] threadStates;
    // 获取文件长度的连接任务
    private ConnectTask pendingConnect;
    // 最近的一次更新进度的时间
    private long lastUpdateTime = 0;

    public DownloadTask(Context context, DownloadEntry entry, Handler handler) {
        this.entry = entry;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Sleeps 10 ms on the calling thread after sending, which spaces out messages sent back to
     * back. The synchronized callbacks hold the task lock during this sleep. Any failure, such as
     * an interrupt, is only logged.
     */
    private void notifyUpdate(DownloadEntry entry, int what) {
        try {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = entry;
            handler.sendMessage(msg);
            Thread.sleep(10L);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[notifyUpdate] error, " + th.getMessage());
        }
    }

    /**
     * Resolving the path first fixes the entry's file name and path. The entry then looks up the
     * download cache by the MD5 of its URL. If a cached entry points to a different path,
     * restoreCacheFile must succeed, or the method returns false. The file must exist and its size
     * must equal totalLength. For example, with totalLength 5000, a 5000-byte file is reused,
     * while a 4999-byte file causes a new download.
     */
    private boolean checkApkDownloadAlready(DownloadEntry item) {
        String curSavePath = item.resolveAbsFilePath();
        String fileName = item.getFileName();
        boolean fixPath = false;

        String keyUrl = HashUtils.md5(item.downloadUrl);
        LinkedHashMap<String, DownloadEntry> caches = DownloadManager.getInstance().getDownloadCache(context);
        // This key matches the key onThreadCompleted uses when it saves the entry to the cache.
        DownloadEntry cacheInfo = caches.get(keyUrl);
        String cacheDownloadPath = curSavePath;

        if (cacheInfo != null) {
            cacheDownloadPath = cacheInfo.resolveAbsFilePath();
            Logger.debug("InAppDlTask", "[checkApkDownloadAlready] keyURL(md5): " + keyUrl + ", cacheDownloadPath: " + cacheDownloadPath);
            if (!TextUtils.equals(curSavePath, cacheDownloadPath)) {
                if (!TextUtils.isEmpty(DownloadManager.getInstance().restoreCacheFile(context, fileName, cacheDownloadPath))) {
                    fixPath = true;
                } else {
                    return false;
                }
            }
        }

        File download = new File(cacheDownloadPath);
        if (download.exists() && download.length() == item.totalLength) {
            // On a match the entry adopts the cached path, so later resolveAbsFilePath calls point
            // at the reused file.
            item.setDownloadAbsFilePath(cacheDownloadPath);
            if (fixPath) {
                Logger.debug("InAppDlTask", "fix download path, now path: " + curSavePath + ", cache path: " + cacheDownloadPath);
            }
            Logger.debug("InAppDlTask", "apk file dl already, use the cache file to install");
            return true;
        }
        return false;
    }

    /**
     * Starts exactly one thread, covering bytes from currentLength up to totalLength. With range
     * download the transfer therefore resumes after the bytes already counted. threadStates[0]
     * starts at 0, which no callback treats as finished.
     */
    private void startSingleThreadDownload() {
        try {
            entry.status = 3;
            notifyUpdate(entry, 1);
            threads = new DownloadThread[1];
            threads[0] = new DownloadThread(entry, 0, entry.currentLength, entry.totalLength, this);
            threadStates = new int[1];
            TaskExecutor.execute(context, threads[0]);
            StatsReporter.report(context, entry.messageId, 1239, 0);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[startSingleThreadDownload] download failed, " + th.getMessage());
        }
    }

    /**
     * When a cached file is reused, no thread runs. The entry is marked complete at once and sent
     * with what 9 instead of the 4 used after a real transfer.
     */
    private void startDownload() {
        if (checkApkDownloadAlready(entry)) {
            entry.status = 7;
            entry.percent = 100;
            StatsReporter.report(context, entry.messageId, 1264, 0);
            notifyUpdate(entry, 9);
            Logger.debug("InAppDlTask", "apk file download already, use install directory, path: " + entry.resolveAbsFilePath());
        } else {
            startSingleThreadDownload();
        }
    }

    @Override
    public synchronized void onThreadCompleted(int index) {
        Logger.debug("InAppDlTask", "download completed");
        try {
            threadStates[index] = 7;
            // 先检查线程状态
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7) {
                    return;
                }
            }
            if (entry.totalLength > 0 && entry.currentLength != entry.totalLength) {
                // 真正的文件可能不完整
                entry.status = 8;
                entry.resetProgress();
                notifyUpdate(entry, 5);
                Logger.error("InAppDlTask", "download completed, file is error, reset it");
                StatsReporter.report(context, entry.messageId, 1244, 0);
            } else {
                // 真正的下载完成
                entry.status = 7;
                entry.percent = 100;
                notifyUpdate(entry, 4);
                StatsReporter.report(context, entry.messageId, 1245, 0);
                Logger.debug("InAppDlTask", "download completed, file is ok");

                // 保存下载的历史
                LinkedHashMap<String, DownloadEntry> caches = DownloadManager.getInstance().getDownloadCache(context);
                String keyUrl = HashUtils.md5(entry.downloadUrl);
                // The entry is saved only when the key is absent, so the first completed path for
                // a URL stays in the cache.
                if (!caches.containsKey(keyUrl)) {
                    caches.put(keyUrl, entry);
                    DownloadManager.getInstance().saveDownloadCache(context, caches);
                }
            }
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadCompleted] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadError(int index, String errorMsg) {
        Logger.error("InAppDlTask", "[onThreadError] error:" + errorMsg);
        try {
            threadStates[index] = 8;
            for (int j = 0; j < threadStates.length; j++) {
                if (threadStates[j] == 7 || threadStates[j] == 8) {
                    // 其他的线程已经完成或者出错
                } else {
                    threads[j].cancelByError();
                    return;
                }
            }
            // 所有的线程都结束了
            entry.status = 8;
            notifyUpdate(entry, 5);
            StatsReporter.report(context, entry.messageId, 1244, 0);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadError] process error: " + th.getMessage());
        }
    }

    @Override
    public void onConnectFailed(String error) {
        try {
            if (paused || canceled) {
                entry.status = paused ? 4 : 6;
                notifyUpdate(entry, 7);
                Logger.debug("InAppDlTask", "user pause or cancel download, isPause: " + paused + ", isCanceled: " + canceled);

            } else {
                entry.status = 8;
                notifyUpdate(entry, 5);
                Logger.error("InAppDlTask", "connect failed, error: " + error);
            }
            StatsReporter.report(context, entry.messageId, 1260, 0);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onConnectFailed] error, " + th.getMessage());
        }
    }

    @Override
    public void onConnectSuccess(boolean isSupportRange, int contentLength) {
        Logger.debug("InAppDlTask", "connect success, start download, fileSize: " + contentLength);
        try {
            StatsReporter.report(context, entry.messageId, 1261, 0);
            entry.totalLength = contentLength;
            entry.isSupportRange = isSupportRange;
            startDownload();
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onConnectSuccess] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadResumed(int index) {
        try {
            threadStates[index] = 3;
            for (int j = 0; j < threadStates.length; j++) {
                if (threadStates[j] != 7 && threadStates[j] != 3) {
                    return;
                }
            }
            Logger.info("InAppDlTask", "download resume, index: " + index);
            entry.status = 3;
            notifyUpdate(entry, 8);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadResumed] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadPaused(int index) {
        try {
            threadStates[index] = 4;
            for (int j = 0; j < threadStates.length; j++) {
                if (threadStates[j] != 7 && threadStates[j] != 4) {
                    return;
                }
            }
            Logger.info("InAppDlTask", "download pause, index: " + index);
            entry.status = 4;
            notifyUpdate(entry, 3);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadPaused] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadCanceled(int index) {
        try {
            threadStates[index] = 6;
            for (int j = 0; j < threadStates.length; j++) {
                if (threadStates[j] != 7 && threadStates[j] != 6) {
                    return;
                }
            }
            Logger.info("InAppDlTask", "download cancel, index: " + index);
            entry.status = 6;
            entry.resetProgress();
            notifyUpdate(entry, 7);
            StatsReporter.report(context, entry.messageId, 1243, 0);
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadCanceled] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadProgress(int index, int progress, boolean forceUpdate) {
        try {
            entry.currentLength += progress;
            // 控制更新的频率，限制1秒钟更新一次
            long curTime = System.currentTimeMillis();
            long delta = curTime - lastUpdateTime;
            if (delta > 1000L) {
                // The timestamp is used up even when force is false, so the next message can come
                // no earlier than a second later.
                lastUpdateTime = curTime;
                entry.percent = entry.totalLength != 0 ? (int) (entry.currentLength * 100L / entry.totalLength) : 0;
                if ((entry.percent % 20) == 0) {
                    Logger.info("InAppDlTask", "download progress update, progress: " + progress + ", percent: " + entry.percent + ", update: " + forceUpdate);
                }

                if (forceUpdate) {
                    notifyUpdate(entry, 2);
                }

            }
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadProgress] error, " + th.getMessage());
        }
    }

    @Override
    public synchronized void onThreadRetry(int index) {
        try {
            threadStates[index] = 6;
            for (int j = 0; j < threadStates.length; j++) {
                if (threadStates[j] != 7 && threadStates[j] != 6) {
                    return;
                }
            }
            Logger.info("InAppDlTask", "connect error, try download again, index: " + index);
            entry.status = 3;
            boolean useDefault = !entry.isSupportRange || !entry.isUseRange;
            if (useDefault) {
                entry.resetProgress();
            } else {
                notifyUpdate(entry, 2);
            }
        } catch (Throwable th) {
            Logger.error("InAppDlTask", "[onThreadRetry] error, " + th.getMessage());
        }
    }

    /**
     * 开始下载
     */
    public void start() {
        // A positive length, e.g. from an entry rebuilt from JSON, skips the connect step.
        // Otherwise the status becomes 2 with what 6, and the result arrives later through
        // onConnectSuccess or onConnectFailed.
        if (entry.totalLength > 0) {
            Logger.debug("InAppDlTask", "no need to request content length!");
            startDownload();
        } else {
            Logger.debug("InAppDlTask", "start download, first to get download file length");
            entry.status = 2;
            notifyUpdate(entry, 6);
            pendingConnect = new ConnectTask(entry.downloadUrl, this);
            TaskExecutor.execute(context, pendingConnect);
        }
    }

    /**
     * 暂停任务
     */
    public void pause() {
        // The flag is set before the connect task is canceled. If that cancel leads to
        // onConnectFailed, it then reports a pause instead of an error.
        paused = true;
        if (pendingConnect != null && pendingConnect.isRunning()) {
            pendingConnect.cancel();
        }
        if (threads != null && threads.length > 0) {
            for (DownloadThread task : threads) {
                // Only threads whose state is 3 are paused. A thread between attempts, or one not
                // yet run, is skipped.
                if (task != null && task.isDownloading()) {
                    task.pause();
                }
            }
        }
    }

    /**
     * 恢复任务，从暂停到继续
     */
    public void resume() {
        // There are three paths: a running connect task is resumed; a pause during the length
        // request restarts start from scratch; paused threads are resumed.
        paused = false;
        if (pendingConnect != null && pendingConnect.isRunning() && !canceled) {
            pendingConnect.resume();
        } else if (pendingConnect != null && threads == null && entry.status == 4 && !canceled) {
            // 获取文件长度时被暂停，重新开始
            start();
        }
        if (threads != null && threads.length > 0) {
            for (DownloadThread task : threads) {
                if (task != null && task.isPaused()) {
                    task.resume();
                }
            }
        }
    }

    /**
     * 取消任务
     */
    public void cancel() {
        // The flag is set first so that connect failures and callbacks that follow are treated as
        // a cancel.
        canceled = true;
        if (pendingConnect != null && pendingConnect.isRunning()) {
            pendingConnect.cancel();
        }
        if (threads != null && threads.length > 0) {
            for (DownloadThread task : threads) {
                if (task != null && (task.isDownloading() || task.isPaused())) {
                    task.cancel();
                }
            }
        }
    }
}
