/*
 * Turns a list of TaskProgressElem into TaskProgressItems that each hold a numeric timestamp and a
 * point count, in the order of the input list.
 */
package cn.valnetia.gamemaster.data;

import cn.valnetia.gamemaster.bean.TaskProgressElem;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务进度追踪器。目前仅记录"时间戳"和"获得的点数"
 */
public class TaskProgressTracker {

    public static class TaskProgressItem {

        public final long timestamp;
        final int acquiredPoints;

        TaskProgressItem(TaskProgressElem elem) {
            long v = 0;
            try {
                // A timestamp that is not a number, or is null, becomes 0: "abc" gives 0, while
                // "1700" gives 1700.
                v = Long.parseLong(elem.getTimestamp());
            } catch (NumberFormatException ignored) {
            }
            this.timestamp = v;
            this.acquiredPoints = elem.getAcquiredPoints();
        }

        public boolean hasAcquiredPoints() {
            // Any non-zero count, negative ones included, counts as points acquired.
            return this.acquiredPoints != 0;
        }
    }

    private final ArrayList<TaskProgressItem> items = new ArrayList<>();

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public int getCount() {
        return this.items.size();
    }

    public TaskProgressItem getItem(int index) {
        return this.items.get(index);
    }

    public TaskProgressItem getLast() {
        // Returns null for an empty tracker rather than throwing.
        return this.items.isEmpty() ? null : this.items.get(items.size() - 1);
    }

    public TaskProgressTracker(List<TaskProgressElem> list) {
        for (TaskProgressElem elem : list) {
            this.items.add(new TaskProgressItem(elem));
        }
    }
}
