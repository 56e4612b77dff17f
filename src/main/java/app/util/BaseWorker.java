/*
 * A Runnable base whose public name becomes its thread name in TaskExecutor.
 */
package app.util;

/**
 * 后台任务，运行它的线程使用name作为线程名
 */
public abstract class BaseWorker implements Runnable {
    public String name;
}
