/*
 * Writes each event's message id, event and value to the info log under the tag StatsReporter.
 */
package app.stats;

import android.content.Context;

import app.log.Logger;

/**
 * 统计上报：代码中没有统计服务器，只把每个事件记录到日志
 */
public class StatsReporter {
    public static void report(Context context, String messageId, int event, int value) {
        Logger.info("StatsReporter", "messageId: " + messageId + ", event: " + event + ", value: " + value);
    }
}
