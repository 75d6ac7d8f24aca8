/*
 * Holds a named item with a summary, a sort time, two id lists, a weight and a rank, and defines
 * the order used when such items are sorted.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class RankedItem implements Comparable {
    String name;
    String summary;
    long sortTime;
    ArrayList<Integer> primaryIds;
    ArrayList<Integer> secondaryIds;
    float weight;
    int rank;

    @Override
    public int compareTo(Object other) {
        // The cast has no type check, so comparing with anything other than a RankedItem throws
        // ClassCastException.
        return compareBySortTime((RankedItem) other);
    }

    public RankedItem(String name, String summary, long sortTime,
                      ArrayList<Integer> primaryIds, ArrayList<Integer> secondaryIds,
                      float weight, int rank) {
        this.name = name;
        this.summary = summary;
        this.sortTime = sortTime;
        this.primaryIds = primaryIds;
        this.secondaryIds = secondaryIds;
        this.weight = weight;
        this.rank = rank;
    }

    public String getName() {
        return this.name;
    }

    public String getSummary() {
        return this.summary;
    }

    public long getSortTime() {
        return this.sortTime;
    }

    @Nullable
    public ArrayList<Integer> getPrimaryIds() {
        return this.primaryIds;
    }

    @Nullable
    public ArrayList<Integer> getSecondaryIds() {
        return this.secondaryIds;
    }

    public float getWeight() {
        return this.weight;
    }

    public int getRank() {
        return this.rank;
    }

    /**
     * Items with a summary sort before items without one, and ties go by later sortTime first: for
     * sortTime 9 against 5, both with summaries, Long.compare(5, 9) is -1, so 9 comes first; an
     * item with a summary and time 5 still precedes one without a summary and time 9.
     */
    public int compareBySortTime(RankedItem item) {
        if (this.getSummary() != null && item.getSummary() == null) {
            return -1;
        }
        if (this.getSummary() == null && item.getSummary() != null) {
            return 1;
        }
        return Long.compare(item.getSortTime(), this.getSortTime());
    }
}
