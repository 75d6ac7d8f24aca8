/*
 * A lazily created single instance that holds ShareListener objects in a list. addListener appends
 * them in order and accepts duplicates.
 */
package cn.valnetia.gamemaster.share;

import java.util.ArrayList;
import java.util.List;

public class ShareRegistry {

    private final List<ShareListener> listeners = new ArrayList<>();

    private static ShareRegistry instance;

    private ShareRegistry() {
    }

    public static ShareRegistry getInstance() {
        if (instance == null) {
            instance = new ShareRegistry();
        }
        return instance;
    }

    public void addListener(ShareListener listener) {
        listeners.add(listener);
    }

}
