/*
 * Holds only the Dispatcher contract, through which callers hand runnables over to run now or
 * after a delay.
 */
package com.dalvolin.common;

/**
 * 任务调度
 */
public class Scheduler {

    /**
     * 可投递任务的对象，如 Handler
     */
    public interface Dispatcher {

        boolean post(Runnable r);

        boolean postDelayed(Runnable r, long delayMillis);
    }
}
