/*
 * Classifies a game server region as unknown, domestic or foreign, and maps a stored ordinal back
 * to its constant.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;

public enum LocationType {

    /**
     * 未知
     */
    UNKNOWN,

    /**
     * 国内
     */
    INLAND,

    /**
     * 国外
     */
    FOREIGN;

    /**
     * Out-of-range ordinals, such as -1 or 3, fall back to UNKNOWN instead of throwing.
     */
    @NonNull
    public static LocationType findByOrdinal(int ordinal) {
        LocationType[] values = LocationType.values();
        if (0 <= ordinal && ordinal < values.length) {
            return values[ordinal];
        }
        return UNKNOWN;
    }
}
