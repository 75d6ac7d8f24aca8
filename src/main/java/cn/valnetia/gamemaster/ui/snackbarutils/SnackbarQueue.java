/*
 * Holds QueuedSnackbar entries in a list whose head is the entry being shown, and shows them one
 * at a time. enqueue adds an entry according to its priority. showFirst shows the head unless the
 * showing flag is set. finishCurrent or releaseCurrent clears the flag and removes the head so the
 * next entry can follow.
 */
package cn.valnetia.gamemaster.ui.snackbarutils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有要显示的{@link QueuedSnackbar}
 */
public class SnackbarQueue {

    private static SnackbarQueue instance;

    private List<QueuedSnackbar> queue = new ArrayList<>();
    /**
     * Static, so it is shared across the class; showFirst sets it and only releaseCurrent clears
     * it.
     */
    private static boolean showing;

    private SnackbarQueue() {
    }

    public static SnackbarQueue getInstance() {
        if (instance == null) {
            synchronized (SnackbarQueue.class) {
                if (instance == null)
                    instance = new SnackbarQueue();
            }
        }
        return instance;
    }

    /**
     * 将{@link QueuedSnackbar}插入队列中并排序
     *
     * @param snackbar 要显示的{@link QueuedSnackbar}
     */
    public void enqueue(QueuedSnackbar snackbar) {
        if (null == snackbar) {
            return;
        }
        insertSorted(queue, snackbar);
    }

    /**
     * 将{@link QueuedSnackbar}插入队列中并排序
     *
     * @param queue    插入队列
     * @param snackbar 要显示的{@link QueuedSnackbar}
     */
    private void insertSorted(List<QueuedSnackbar> queue, QueuedSnackbar snackbar) {
        // Example with priorities [3, 5]: adding 0 gives [3, 0, 5] because the first loop pass
        // inserts at index 1. Adding 5 is dropped as a duplicate, and adding 7 is appended to give
        // [3, 5, 7].
        int length = queue.size();
        if (length < 1) {
            queue.add(snackbar);
            return;
        }
        int priority = snackbar.getPriority();
        for (int i = 0; i < length; i++) {
            int item = queue.get(i).getPriority();
            // 优先级为 0 时直接插入到当前显示中的
            // 后一个
            if (priority == 0) {
                queue.add(i + 1, snackbar);
                return;
            }
            // 相同优先级保留队列中的Snackbar而不插入
            if (priority == item) {
                return;
            }
        }
        // 插入队列尾
        queue.add(snackbar);
    }

    /**
     * 从队列中取出第一个UI显示
     */
    public void showFirst() {
        if (showing) {
            return;
        }
        if (queue.isEmpty())
            return;
        // The head stays in the list while it is shown; releaseCurrent removes it.
        QueuedSnackbar snackbar = queue.get(0);
        showing = true;
        snackbar.show();
    }

    /**
     * 释放当前并显示下一个
     */
    public void finishCurrent() {
        // Release must come first so that showFirst sees the cleared flag and the new head.
        releaseCurrent();
        showFirst();
    }

    /**
     * 标记当前显示完成,移出队列
     */
    public void releaseCurrent() {
        showing = false;
        if (queue.isEmpty())
            return;
        // Removes index 0 whether or not showFirst actually showed it.
        queue.remove(0);
    }

    /**
     * 是否正在显示
     */
    public boolean isShowing() {
        return showing;
    }
}
