/*
 * Keeps the download history in a private SharedPreferences file with one JSON string per key, and
 * places downloads in a folder under the app's files directory. getDownloadCache and
 * saveDownloadCache convert between that file and a LinkedHashMap of DownloadEntry.
 * restoreCacheFile checks whether a recorded file is still on disk.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.event.EventCodes;

public class DownloadManager {
    // 下载历史：URL的md5 -> DownloadEntry.toJson()
    private static final String CACHE_PREFS = "download_cache";
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * 应用自己存储空间中的下载目录
     */
    public String getDownloadDir() {
        // Reads EventCodes.appContext, so that field must be set before this call.
        return new File(EventCodes.appContext.getFilesDir(), "download").getAbsolutePath();
    }

    public LinkedHashMap<String, DownloadEntry> getDownloadCache(Context context) {
        LinkedHashMap<String, DownloadEntry> caches = new LinkedHashMap<>();
        for (Map.Entry<String, ?> item : prefs(context).getAll().entrySet()) {
            // A value that fromJson turns into null is left out of the result.
            DownloadEntry entry = DownloadEntry.fromJson(String.valueOf(item.getValue()));
            if (entry != null) {
                caches.put(item.getKey(), entry);
            }
        }
        return caches;
    }

    public void saveDownloadCache(Context context, LinkedHashMap<String, DownloadEntry> caches) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, DownloadEntry> item : caches.entrySet()) {
            // Keys are only put, so keys absent from caches stay in the file unchanged.
            editor.putString(item.getKey(), item.getValue().toJson());
        }
        editor.apply();
    }

    /**
     * 历史中记录的文件还在时返回它的路径，否则返回空字符串
     */
    public String restoreCacheFile(Context context, String fileName, String cachedPath) {
        // A directory or a missing path both give an empty string.
        return new File(cachedPath).isFile() ? cachedPath : "";
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }
}
