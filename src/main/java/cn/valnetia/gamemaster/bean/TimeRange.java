/*
 * Immutable pair of epoch-millisecond bounds; the constructor does not check that from is not
 * after to.
 */
package cn.valnetia.gamemaster.bean;

/**
 * 时间段：{"from": 开始, "to": 结束}，单位为毫秒（epoch）
 */
public class TimeRange {
    private final long from;
    private final long to;

    public TimeRange(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }
}
