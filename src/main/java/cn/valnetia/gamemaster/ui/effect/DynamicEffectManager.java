/*
 * Keeps a static ordered list of effects that share one label, GIF view and fragment. init
 * replaces the list with AccModeDynamicEffect followed by AccUpgradeDynamicEffect. getActiveEffect
 * returns the first whose isAnimationEnable is true, so the mode effect wins when both qualify.
 */
package cn.valnetia.gamemaster.ui.effect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import cn.valnetia.gamemaster.ui.view.LabelAnimView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class DynamicEffectManager {

    private static ArrayList<DynamicEffect> effects = new ArrayList<>();

    public static DynamicEffect getActiveEffect() {
        for (int i = 0; i<effects.size(); i++) {
            DynamicEffect effect = effects.get(i);
            // This check can have side effects: AccModeDynamicEffect may cancel itself while
            // deciding.
            if (effect.isAnimationEnable()) {
                return effect;
            }
        }
        // If no effect is enabled, or the list is empty, a new DefaultDynamicEffect is returned on
        // each call instead of null.
        return new DefaultDynamicEffect();
    }

    /**
     * 在此添加动画类
     * @param fragment 用来判断动画是否可见
     */
    public static void init(@NonNull Context context, @NonNull Fragment fragment, @NonNull LabelAnimView labelView, @NonNull GifImageView gifView) {
        clear();
        effects.add(new AccModeDynamicEffect(context, labelView, gifView, fragment));
        effects.add(new AccUpgradeDynamicEffect(context, labelView, gifView, fragment));
    }

    public static void clear() {
        effects.clear();
    }
}
