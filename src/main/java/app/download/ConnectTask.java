/*
 * Probes a URL once on a worker thread for the body length and byte-range support, then reports
 * one result through Callback. The canceled flag is read only after the request has ended, so a
 * cancel during it turns any outcome into a failure. running and canceled are volatile because
 * other threads call cancel, resume and isRunning while run executes.
 */
package app.download;

import java.net.HttpURLConnection;
import java.net.URL;

import app.log.Logger;
import app.util.BaseWorker;

/**
 * 获取文件长度以及服务器是否支持分段下载的连接任务
 */
public class ConnectTask extends BaseWorker {
    private final String url;
    private final Callback callback;
    // 在得到结果之前都算运行中
    private volatile boolean running = true;
    private volatile boolean canceled = false;

    public ConnectTask(String url, Callback callback) {
        this.name = "InAppConnectTask";
        this.url = url;
        this.callback = callback;
    }

    interface Callback {
        void onConnectSuccess(boolean isSupportRange, int contentLength);

        void onConnectFailed(String error);
    }

    @Override
    public void run() {
        String error;
        boolean isSupportRange = false;
        int contentLength = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // With both timeouts at 15 s, a silent server ends the probe through the catch below.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            // 支持分段的服务器对这个请求回应206
            connection.setRequestProperty("Range", "bytes=0-");
            int responseCode = connection.getResponseCode();
            if (responseCode == 200 || responseCode == 206) {
                // A 206 proves range support, and a plain 200 still counts when the server sends
                // Accept-Ranges: bytes.
                isSupportRange = responseCode == 206 || "bytes".equals(connection.getHeaderField("Accept-Ranges"));
                // getContentLength gives -1 when the length header is absent or does not fit in an
                // int, and that -1 is passed on unchanged.
                contentLength = connection.getContentLength();
                error = null;
            } else {
                error = "server error:" + responseCode;
            }
        } catch (Throwable th) {
            // Any throwable, such as a malformed URL or a refused connection, becomes the error
            // text, so the callback still fires.
            error = th.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (canceled) {
            error = "connect canceled";
        }
        // Cleared before the callback, so isRunning is already false inside it.
        running = false;
        Logger.debug("InAppConnectTask", "url: " + url + ", length: " + contentLength + ", range: " + isSupportRange + ", error: " + error);
        if (error == null) {
            callback.onConnectSuccess(isSupportRange, contentLength);
        } else {
            callback.onConnectFailed(error);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        canceled = true;
    }

    public void resume() {
        canceled = false;
    }
}
