/*
 * Lets one thread block until a Runnable publishes its value. run() must call setResult(), which
 * sets the done flag under the task's monitor and wakes waiters only on the first call.
 * awaitResult() loops on wait() until done is set and ignores interrupts.
 */
package com.dalvolin.common;

/**
 * 用来给调用者提供执行结果的任务包装
 */
public abstract class AwaitableTask<R> implements Runnable {

    private R result;

    private boolean done;

    protected final void setResult(R result) {
        this.result = result;
        synchronized (this) {
            boolean oldDone = this.done;
            this.done = true;
            if (!oldDone) {
                this.notifyAll();
            }
        }
    }

    public R awaitResult() {
        synchronized (this) {
            while (!this.done) {
                try {
                    wait();
                }
                catch (InterruptedException ignored) {
                }
            }
        }
        return this.result;
    }

    @Override
    public abstract void run();

}
