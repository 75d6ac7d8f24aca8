/*
 * Wraps one private SharedPreferences file and reads values leniently: a stored value of the wrong
 * type gives the default, except that int and long reads fall back to each other. Every method is
 * synchronized on the instance, so calls through one PrefsStore run one at a time.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * 本类是对SharedPreference的一个封装，各种常量的读、写相应的值
 */
public class PrefsStore {

    private final SharedPreferences prefs;

    public PrefsStore(Context context, @NonNull String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public synchronized boolean contains(String key) {
        return prefs.contains(key);
    }

    public synchronized void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously, so the cleared file is saved when this returns, unlike
        // setValue2, which uses apply.
        editor.commit();
    }

    synchronized boolean getBoolean(String key, boolean def) {
        try {
            return prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            // A value stored under another type counts as missing.
            return def;
        }
    }

    public synchronized int getInt(String key, int def) {
        int x = def;
        try {
            // If the key holds a long, the retry narrows it to int and keeps the low 32 bits; for
            // example 4294967297 reads as 1.
            x = prefs.getInt(key, x);
        } catch (ClassCastException e) {
            try {
                x = (int) prefs.getLong(key, x);
            } catch (ClassCastException e2) {
                // Do nothing
            }
        }
        return x;
    }

    synchronized long getLong(String key, long def) {
        long x = def;
        try {
            x = prefs.getLong(key, x);
        } catch (ClassCastException e) {
            try {
                // If the key holds an int, it is widened to long; the narrowed default only
                // matters when the key is absent, and then the first read has already returned it.
                x = prefs.getInt(key, (int) x);
            } catch (ClassCastException e2) {
                // Do nothing
            }
        }
        return x;
    }

    public synchronized String getString(String key, String def) {
        try {
            return prefs.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public synchronized void setValue2(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, so later reads return the caller's default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer)value);
        } else if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (value instanceof Long) {
            editor.putLong(key, (Long)value);
        } else {
            // Only Boolean, Integer, String and Long are accepted; any other type, such as Float,
            // throws before anything is written.
            throw new RuntimeException(String.format("setValue(\"%s\", %s) not implemented",
                    key, value.getClass().getName()));
        }
        // apply writes to disk asynchronously, but reads through prefs see the new value at once.
        editor.apply();
    }
}
