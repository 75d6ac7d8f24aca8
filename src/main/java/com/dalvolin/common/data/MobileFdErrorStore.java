/*
 * Keeps one int error code in the private "service_settings" preferences behind a lazily created
 * process-wide instance. Reads always go to the preferences. Writes are skipped when the new code
 * equals the last one seen, which is held in memory.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存请求移动数据描述符的错误码
 */
public class MobileFdErrorStore {

    /**
     * Created on the first getInstance call; the context passed on that call is the one used for
     * every later call.
     */
    private static MobileFdErrorStore instance;

    private final SharedPreferences prefs;
    private final String key = "key_request_mobile_fd_error_code";
    private int errorCode;

    private MobileFdErrorStore(Context context) {
        this.prefs = context.getSharedPreferences("service_settings", Context.MODE_PRIVATE);
        // Seeds the in-memory copy from the stored value, which is 0 when nothing is stored.
        errorCode = this.readInt(key, 0);
    }

    public static MobileFdErrorStore getInstance(Context context) {
        if (instance == null) {
            synchronized (MobileFdErrorStore.class) {
                if (instance == null) {
                    instance = new MobileFdErrorStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to getLong when the key holds a long and narrows it to int, so a stored long of 5
     * reads as 5. If the key holds neither type, defValue is returned unchanged.
     */
    synchronized int readInt(String name, int defValue) {
        try {
            defValue = prefs.getInt(name, defValue);
        } catch (ClassCastException e0) {
            try {
                defValue = (int) prefs.getLong(name, defValue);
            } catch (ClassCastException e1) {
                // Ignore
            }
        }
        return defValue;
    }

    /**
     * A null value removes the key. Boolean, Integer, String and Long are stored by type, and any
     * other type throws. apply saves the change in the background.
     */
    synchronized void writeValue(String name, Object value) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(name, value.toString());
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else {
            throw new RuntimeException(String.format("setValue(\"%s\", %s) not implemented", name, value.getClass().getName()));
        }
        editor.apply();
    }

    /**
     * Reads the preferences rather than the cached field.
     */
    public int getErrorCode() {
        return readInt(key, 0);
    }

    public void setErrorCode(int errorCode) {
        // Compares with the cached value from construction or the last set, so setting the same
        // code twice writes only once.
        if (errorCode != this.errorCode) {
            this.errorCode = errorCode;
            writeValue(key,errorCode);
        }
    }
}
