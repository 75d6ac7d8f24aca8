/*
 * Holds one process-wide ThreadPoolExecutor. execute submits to it and getExecutor hands out that
 * same pool, so every background task in the process shares its threads.
 */
package com.dalvolin.common.task;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务线程池。
 * <p>
 * One shared pool for the whole process. It grows on demand (idle threads end after 30 s) and
 * never queues, because some tasks run for the life of the process.
 */
public class TaskExecutors {

    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Core size 0 with a SynchronousQueue means each task goes to an idle thread or starts a new
     * one. The pool has no capacity limit, so a task is never refused for lack of room and the
     * thread count is unbounded.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
            new java.util.concurrent.SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    // The counter is shared by the whole process, so threads are named task-1,
                    // task-2 and so on, in the order they were created.
                    Thread t = new Thread(r, "task-" + threadCount.incrementAndGet());
                    // Daemon threads do not keep the process's VM alive.
                    t.setDaemon(true);
                    return t;
                }
            });

    @NonNull
    public static Executor getExecutor() {
        return executor;
    }

    public static void execute(@NonNull Runnable task) {
        executor.execute(task);
    }
}
