/*
 * A static application Context that getDownloadDir reads, so set it first.
 */
package app.event;

import android.content.Context;

public class EventCodes {
    /**
     * 应用的Context，由调用方在第一次下载前设置
     */
    public static Context appContext;
}
