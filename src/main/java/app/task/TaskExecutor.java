/*
 * Starts each worker on a new thread named after the worker's name field.
 */
package app.task;

import android.content.Context;

import app.util.BaseWorker;

public class TaskExecutor {
    /**
     * 在后台线程中运行任务
     */
    public static void execute(Context context, BaseWorker worker) {
        new Thread(worker, worker.name).start();
    }
}
