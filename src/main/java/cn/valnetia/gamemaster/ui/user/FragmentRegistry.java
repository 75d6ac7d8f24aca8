/*
 * Keeps one static, process-wide map from page type to an account fragment, so a fragment can be
 * found by its page type while it is registered.
 */
package cn.valnetia.gamemaster.ui.user;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class FragmentRegistry {
    @SuppressLint("UseSparseArrays")
    static Map<Integer, BaseAccountFragment> fragmentMap;

    static {
        fragmentMap = new HashMap<>();
    }

    /**
     * A second registration under the same page type replaces the first. Unregistering removes
     * whatever fragment is stored, whichever instance makes the call.
     */
    public static void registerFragment(int pageType, BaseAccountFragment fragment){
        fragmentMap.put(pageType, fragment);
    }

    public static void unregisterFragment(int pageType){
        if( fragmentMap.containsKey(pageType) )
        {
            fragmentMap.remove(pageType);
        }
    }

    /**
     * Returns null for a page type that is not registered.
     */
    public static BaseAccountFragment getFragment(int pageType){
        if( fragmentMap.containsKey(pageType) )
        {
            return fragmentMap.get(pageType);
        }
        return null;
    }

}
