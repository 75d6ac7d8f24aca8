/*
 * Runs StateListener probes one at a time on the MainHandler scheduler. enqueue adds a listener
 * and starts it only when the queue was empty, and each ProbeTask's finisher removes the head and
 * starts the next one. The head stays queued while its probe runs, so a size of one after adding
 * means no other probe is active.
 */
package com.dalvolin.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvolin.common.thread.MainHandler;
import com.dalvolin.common.thread.Scheduler;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {

    private final Context context;
    private final WiFiAccelProvider config;
    private final Queue<StateListener> queue = new LinkedList<>();
    private final Scheduler handler = MainHandler.getInstance();

    public TaskQueue(Context context, WiFiAccelProvider config) {
        this.context = context;
        this.config = config;
    }

    public void enqueue(@NonNull StateListener task) {
        boolean needStart = false;
        synchronized (this.queue) {
            this.queue.add(task);
            if (this.queue.size() == 1) {
                needStart = true;
            }
        }
        // startProbe runs outside the lock, so building and posting the ProbeTask does not hold up
        // other enqueue calls.
        if (needStart) {
            startProbe(task);
        }
    }

    private void startProbe(@NonNull StateListener task) {
        ProbeTask probe = new ProbeTask(this.context, this.config, task, this.handler, new ProbeTask.Finisher() {
            @Override
            public void onFinished() {
                StateListener nextTask = null;
                synchronized(queue) {
                    // Removes the head that just finished, then peek gives the next waiting
                    // listener, or null, which ends the chain until the next enqueue.
                    queue.poll();
                    nextTask = queue.peek();
                }
                if (nextTask != null) {
                    startProbe(nextTask);
                }
            }
        });
        this.handler.post(probe);
    }

}
