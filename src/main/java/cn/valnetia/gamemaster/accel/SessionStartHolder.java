/*
 * Holds one process-wide long that keeps the first non-zero value given to setValueIfUnset until
 * reset clears it.
 */
package cn.valnetia.gamemaster.accel;

/**
 * 记录此次启动的信息（单例），只在尚未记录时保存。
 */
public class SessionStartHolder {

    private static final SessionStartHolder instance = new SessionStartHolder();

    private long value = 0;

    private SessionStartHolder() {
    }

    public static SessionStartHolder getInstance() {
        return instance;
    }

    public long getValue() {
        return value;
    }

    /**
     * 如果尚未记录信息，则保存此次启动的信息
     *
     * @param newValue 新的启动信息
     */
    public void setValueIfUnset(long newValue) {
        // Zero means unset: passing 0 changes nothing, and later values are ignored until reset.
        if (value == 0) {
            value = newValue;
        }
    }

    public void reset() {
        value = 0;
    }

}
