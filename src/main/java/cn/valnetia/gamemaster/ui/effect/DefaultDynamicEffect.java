/*
 * Fallback that DynamicEffectManager returns when no registered effect is enabled. Every query
 * returns false or an empty string, and every action only logs, so callers need no null checks.
 */
package cn.valnetia.gamemaster.ui.effect;

import android.util.Log;

public class DefaultDynamicEffect extends DynamicEffect {

    @Override
    public boolean isAnimationEnable() {
        Log.d("DynamicEffectAnim", "run default isAnimationEnable false ");
        return false;
    }

    @Override
    public boolean isAnimationOn2() {
        Log.d("DynamicEffectAnim", "run default isAnimationOn false ");
        return false;
    }

    @Override
    public boolean isAnimationReady() {
        Log.d("DynamicEffectAnim", "run default isAnimationReady false");
        return false;
    }

    @Override
    public void initAnimation() {
        Log.d("DynamicEffectAnim", "run default empty init");
    }

    @Override
    public void refreshAnimation2(boolean show) {
        Log.d("DynamicEffectAnim", "run default refreshAnimation run = " + show);
    }

    @Override
    public void cancelAnimation() {
        Log.d("DynamicEffectAnim", "run default void cancelAnimation");
    }

    @Override
    public String getTipText() {
        // There is no tip because this effect never shows a label.
        return "";
    }

    @Override
    public boolean isShown() {
        return false;
    }
}
