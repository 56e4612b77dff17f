/*
 * Holds one download's metadata and progress as public mutable fields, which DownloadTask and
 * DownloadThread read and update while the download runs. Entries are made through the builder or
 * rebuilt by fromJson from a string that toJson wrote, and both use the same sixteen keys.
 * getFileName and resolveAbsFilePath work out the file name and full path the first time they are
 * called and store them on the entry, so later calls return the same values. Equality and hashing
 * use the download URL alone.
 */
package app.download;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

import app.event.EventCodes;
import app.log.Logger;
import app.stats.StatsReporter;
import app.util.HashUtils;

/**
 * Byte counts are ints, so a download's sizes must stay below 2^31 bytes to be held correctly.
 */
public class DownloadEntry implements Serializable {
    // 消息ID
    public String messageId;
    // 下载URL
    public String downloadUrl;
    // 应用的名称
    public String appName;
    // 应用的完整包名
    public String appPkgName;
    // 应用的图标
    public String appIcon;
    // 当前下载的长度
    public int currentLength = 0;
    // 总共的长度
    public int totalLength = 0;
    // 当前的状态
    public int status = 0;
    // 当前的进度百分比
    public int percent = 0;
    // 是否支持滑动删除
    public boolean canSwipeCancel = true;
    // 是否支持分段下载
    public boolean isSupportRange = false;
    // 是否使用分段下载
    public boolean isUseRange = false;
    // 添加下载的时间
    public long addTime = System.currentTimeMillis();
    // 下载的类型
    public int downloadType = 0;
    // 文件的保存绝对路径
    public String downloadAbsFilePath;
    // 文件的保存名称
    public String downloadFileName;

    public void setDownloadAbsFilePath(String downloadAbsFilePath) {
        this.downloadAbsFilePath = downloadAbsFilePath;
    }

    /**
     * Any exception here gives an empty string, not partial JSON. org.json drops a key when its
     * value is null, so a null string field is left out of the output and comes back as an empty
     * string from fromJson.
     */
    public String toJson() {
        String data = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageId", messageId);
            jsonObject.put("downloadUrl", downloadUrl);
            jsonObject.put("appName", appName);
            jsonObject.put("appIcon", appIcon);
            jsonObject.put("appPkgName", appPkgName);
            jsonObject.put("currentLength", currentLength);
            jsonObject.put("totalLength", totalLength);
            jsonObject.put("status", status);
            jsonObject.put("percent", percent);
            jsonObject.put("canSwipeCancel", canSwipeCancel);
            jsonObject.put("isSupportRange", isSupportRange);
            jsonObject.put("isUseRange", isUseRange);
            jsonObject.put("addTime", addTime);
            jsonObject.put("downloadType", downloadType);
            jsonObject.put("downloadAbsFilePath", downloadAbsFilePath);
            jsonObject.put("downloadFileName", downloadFileName);
            data = jsonObject.toString();
        } catch (Throwable e) {
        }

        return data;
    }

    /**
     * Logs the error and returns null when the text is not valid JSON. Keys that are absent fall
     * back to the optX defaults: empty string, 0 or false.
     */
    public static DownloadEntry fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            DownloadEntry inAppDownloadEntry = new DownloadEntry();
            inAppDownloadEntry.messageId = jsonObject.optString("messageId");
            inAppDownloadEntry.downloadUrl = jsonObject.optString("downloadUrl");
            inAppDownloadEntry.appIcon = jsonObject.optString("appIcon");
            inAppDownloadEntry.appName = jsonObject.optString("appName");
            inAppDownloadEntry.appPkgName = jsonObject.optString("appPkgName");
            inAppDownloadEntry.currentLength = jsonObject.optInt("currentLength");
            inAppDownloadEntry.totalLength = jsonObject.optInt("totalLength");
            inAppDownloadEntry.status = jsonObject.optInt("status");
            inAppDownloadEntry.percent = jsonObject.optInt("percent");
            // A missing key gives false here, although a new entry starts with true.
            inAppDownloadEntry.canSwipeCancel = jsonObject.optBoolean("canSwipeCancel");
            inAppDownloadEntry.isSupportRange = jsonObject.optBoolean("isSupportRange");
            inAppDownloadEntry.isUseRange = jsonObject.optBoolean("isUseRange");
            // A missing key gives 0 here, not the current time that the field would get on
            // construction.
            inAppDownloadEntry.addTime = jsonObject.optLong("addTime");
            inAppDownloadEntry.downloadType = jsonObject.optInt("downloadType", 0);
            inAppDownloadEntry.downloadAbsFilePath = jsonObject.optString("downloadAbsFilePath");
            inAppDownloadEntry.downloadFileName = jsonObject.optString("downloadFileName");
            return inAppDownloadEntry;
        } catch (Throwable th) {
            Logger.error("InAppDlEntry", "parse download json error, " + th.getMessage());
        }
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps a single entry, so build returns that same instance each time. A setter called after
     * build still changes the entry that was already returned.
     */
    public static class Builder {
        private final DownloadEntry entry = new DownloadEntry();

        public Builder setMessageId(String messageId) {
            entry.messageId = messageId;
            return this;
        }

        public Builder setDownloadUrl(String url) {
            entry.downloadUrl = url;
            return this;
        }

        public Builder setUseRange(boolean useRange) {
            entry.isUseRange = useRange;
            return this;
        }

        public Builder setAppName(String appName) {
            entry.appName = appName;
            return this;
        }

        public Builder setAppIcon(String appIcon) {
            entry.appIcon = appIcon;
            return this;
        }


        public Builder setCanSwipeCancel(boolean canSwipeCancel) {
            entry.canSwipeCancel = canSwipeCancel;
            return this;
        }


        public Builder setStatus(int status) {
            entry.status = status;
            return this;
        }

        public Builder setDownloadType(int downloadType) {
            entry.downloadType = downloadType;
            return this;
        }

        public Builder setAppPkgName(String appPkgName) {
            entry.appPkgName = appPkgName;
            return this;
        }

        public DownloadEntry build() {
            return entry;
        }
    }

    /**
     * An explicitly set name wins. Otherwise the name is the MD5 of the URL plus the extension of
     * the URL's last path segment. For ".../files/app.apk?x=1" the segment is "app.apk", giving
     * "<md5>.apk". For "v1.2.apk" lastIndexOf still yields ".apk".
     */
    public String getFileName() {
        try {
            if (!TextUtils.isEmpty(downloadFileName)) {
                return downloadFileName;
            }

            // 文件名取URL的md5加上URL的后缀
            String fileName = "";
            if (!TextUtils.isEmpty(downloadUrl)) {
                String urlMd5 = HashUtils.md5(downloadUrl);
                // If hashing yields nothing, a random UUID is used instead, so the name is not
                // empty.
                if (TextUtils.isEmpty(urlMd5)) {
                    urlMd5 = UUID.randomUUID().toString();
                }
                // 后缀取URL路径的最后一段，没有点则不加
                String segment = Uri.parse(downloadUrl).getLastPathSegment();
                String suffix = segment != null && segment.contains(".") ? segment.substring(segment.lastIndexOf(".")) : "";
                fileName = urlMd5 + suffix;
            } else {
                fileName = UUID.randomUUID().toString();
            }
            // The result is stored on the entry, so a random UUID name is chosen once and then
            // stays the same for later calls.
            downloadFileName = fileName;
        } catch (Throwable th) {
        }
        // The field stays empty only if an exception was thrown before it was set, and then the
        // result is "".
        return TextUtils.isEmpty(downloadFileName) ? "" : downloadFileName;
    }

    /**
     * Returns the stored path if there is one. Otherwise it joins the manager's download
     * directory, created if missing, with getFileName. For example, directory "/data/dl" and name
     * "abc.apk" give "/data/dl/abc.apk", which is then stored on the entry.
     */
    public String resolveAbsFilePath() {
        if (!TextUtils.isEmpty(downloadAbsFilePath)) {
            return downloadAbsFilePath;
        }

        String path = DownloadManager.getInstance().getDownloadDir();
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Throwable th) {
            // An exception while creating the directory clears the path, which sends the method to
            // the failure branch below.
            path = "";
        }

        String fileName = getFileName();
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileName)) {
            downloadAbsFilePath = path + File.separator + fileName;
        } else {
            // Nothing is stored on failure, so a later call tries to build the path again.
            StatsReporter.report(EventCodes.appContext, messageId, 1291, 0);
            return "";
        }
        return downloadAbsFilePath;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: both use only downloadUrl. Entries with a null URL hash to 0 and are
        // equal to each other, because TextUtils.equals(null, null) is true.
        return downloadUrl == null ? 0 : downloadUrl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DownloadEntry && TextUtils.equals(((DownloadEntry) obj).downloadUrl, downloadUrl);
    }

    @Override
    public String toString() {
        // Status 7 is the value DownloadTask sets together with percent 100. In that state the
        // total is shown for both sides, e.g. "500 / 500". Otherwise the text shows the bytes so
        // far, e.g. "120 / 500".
        return (status == 7 ? totalLength : currentLength) + " / " + totalLength;
    }

    public void resetProgress() {
        // totalLength and status are left unchanged, so the entry can restart from zero without
        // asking for the length again.
        currentLength = 0;
        percent = 0;
    }
}
