/*
 * Queues dialog tasks for the main fragment and runs them one at a time, ordered by the ordinal of
 * each task's PromptType. Tasks start only while the attached FragmentMain exists and is visible
 * to the user. A VisibleCheckTimer reposts itself every 2000 ms on the main handler and calls
 * execute when nothing is running. The running task stays at the head of the list until
 * finishCurrentTask or executeNext removes it. When the queue is found empty, the fragment's accel
 * tip is shown and polling stops. attach must run before addTask, or no timer exists to start the
 * queue.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.ui.FragmentMain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面对话框任务队列
 */
public class DialogTaskManager {

    private static DialogTaskManager instance = new DialogTaskManager();

    /**
     * Polls the fragment on the main thread until cancel removes the pending callback.
     */
    private class VisibleCheckTimer {

        private final long intervalMillis;

        private boolean scheduled;

        private Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "FragmentMainVisibleCheck run");
                // Reposting before the checks keeps polling alive through the early returns for
                // "not visible" and "task running"; only the null-fragment path cancels, which
                // removes the callback just posted.
                MainHandler.getInstance().postDelayed(VisibleCheckTimer.this.checkRunnable, VisibleCheckTimer.this.intervalMillis);
                FragmentMain fragmentMain = DialogTaskManager.this.getFragmentMain();
                if (fragmentMain == null) {
                    Log.d(TAG, "FragmentMainVisibleCheck run fragmentMain == null");
                    cancel();
                    return;
                }
                if (!fragmentMain.isUserVisible()) {
                    Log.d(TAG, "FragmentMainVisibleCheck run !fragmentMain.isVisibleToUser");
                    return;
                }
                // getInstance() is the enclosing singleton, so this reads the same taskRunning
                // flag that execute checks.
                if (getInstance().isTaskRunning()) {
                    Log.d(TAG, "FragmentMainVisibleCheck run isTaskExecuting");
                    return;
                }
                Log.d(TAG, "FragmentMainVisibleCheck run execute");
                getInstance().execute();
            }
        };

        VisibleCheckTimer(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            this.scheduled = false;
        }

        public void schedule() {
            // The flag keeps a second chain from starting; each chain would repost itself forever.
            if (scheduled) {
                return;
            }
            scheduled = true;
            MainHandler.getInstance().post(checkRunnable);
        }

        public void cancel() {
            scheduled = false;
            MainHandler.getInstance().removeCallbacks(checkRunnable);
        }

    }

    private static final String TAG = "DialogTask";

    /**
     * 检查FragmentMain是否可见的定时器
     */
    private DialogTaskManager.VisibleCheckTimer visibilityCheck;

    /**
     * 是否有任务正在执行
     */
    private boolean taskRunning;

    /**
     * Kept sorted ascending by request ordinal; index 0 is the task that runs next or is running.
     */
    private List<BaseTask> taskList = new ArrayList<>();

    /**
     * 主界面fragment
     */
    private WeakReference<FragmentMain> fragmentMainRef;

    public static DialogTaskManager getInstance() {
        return instance;
    }

    /**
     * Each attach creates a fresh, unscheduled 2000 ms timer; polling starts with the next
     * addTask.
     */
    public void attach(FragmentMain fragmentMain) {
        fragmentMainRef = new WeakReference<>(fragmentMain);
        visibilityCheck = new VisibleCheckTimer(2000L);
    }

    private FragmentMain getFragmentMain() {
        return fragmentMainRef == null ? null : fragmentMainRef.get();
    }

    public void addTask(BaseTask task) {
        Log.d(TAG, "add " + (task == null ? "is null" : task.getRequest()));
        if (task == null) {
            return;
        }

        // Adding starts polling, so the task runs once the fragment is visible and idle.
        insertSorted(taskList, task);
        toggleVisibleCheck(true);
    }

    /**
     * Puts the task before the first entry with a strictly larger ordinal, so equal ordinals keep
     * arrival order. For ordinals [1,3,3,5], a new 3 goes to index 3, before the 5; a new 0 goes
     * to index 0; a new 9 is appended.
     */
    static void insertSorted(@NonNull List<BaseTask> taskList, @NonNull BaseTask task) {
        int count = taskList.size();
        if (count < 1) {
            taskList.add(task);
        } else {
            final int request = task.getRequest().ordinal();
            for (int i = 0; i < count; ++i) {
                if (request < taskList.get(i).getRequest().ordinal()) {
                    taskList.add(i, task);
                    return;
                }
            }
            taskList.add(task);
        }
    }

    public void execute() {
        Log.d(TAG, "execute " + taskRunning);
        FragmentMain fragmentMain = getFragmentMain();
        // The fragment has been collected or cleared, so polling stops.
        if (fragmentMain == null) {
            Log.d(TAG, "execute fragmentMain == null");
            toggleVisibleCheck(false);
            return;
        }

        if (!fragmentMain.isUserVisible()) {
            Log.d(TAG, "execute isVisibleToUser false");
            // Polling continues, so the task starts once the fragment becomes visible.
            return;
        }

        if (taskRunning) {
            return;
        }

        if (taskList.isEmpty()) {
            Log.d(TAG, "execute taskList is empty");
            notifyQueueEmpty();
            toggleVisibleCheck(false);
            return;
        }
        BaseTask task = taskList.get(0);
        Log.d(TAG, "execute " + task.getRequest());
        taskRunning = true;
        // The task stays at index 0; it must call executeNext or finishCurrentTask when done, or
        // taskRunning stays true and the queue stalls.
        task.execute();
    }

    public void executeNext() {
        Log.d(TAG, "executeNext");
        // Pops the finished head first, so execute starts the task that follows it.
        finishCurrentTask();
        execute();
    }

    public void finishCurrentTask() {
        Log.d(TAG, "finishCurrentTask");
        taskRunning = false;
        if (taskList.isEmpty()) {
            Log.d(TAG, "finishCurrentTask taskList.isEmpty");
            notifyQueueEmpty();
            toggleVisibleCheck(false);
            return;
        }
        // Removes whatever is at the head; it does not check taskRunning.
        BaseTask currentTask = taskList.remove(0);
        Log.d(TAG, "finishCurrentTask " + currentTask.getRequest());
    }

    boolean isTaskRunning() {
        return taskRunning;
    }

    /**
     * Also matches the head task while it runs, since that task is still in the list.
     */
    public boolean hasTask(PromptType promptType) {
        for (BaseTask task : taskList) {
            if (task.getRequest() == promptType) {
                return true;
            }
        }
        return false;
    }

    /**
     * The timer is not cancelled here; its next run finds no fragment and cancels itself.
     */
    public void clear() {
        fragmentMainRef = null;
        taskList.clear();
        taskRunning = false;
    }

    public void toggleVisibleCheck(boolean enable) {
        Log.d(TAG, "startFragmentMainVisibleCheck start " + enable);
        if (visibilityCheck == null) {
            return;
        }
        if (enable) {
            visibilityCheck.schedule();
        } else {
            visibilityCheck.cancel();
        }
    }

    /**
     * Shows the accel tip only while the fragment still exists.
     */
    private void notifyQueueEmpty() {
        FragmentMain fragmentMain = getFragmentMain();
        if (fragmentMain == null) {
            return;
        }
        fragmentMain.setAccelTipVisible(true);
    }

    private DialogTaskManager() {

    }
}
