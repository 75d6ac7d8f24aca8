/*
 * Web page screen with no action bar that sets the bonus title, does nothing after load and turns
 * off pull-to-refresh.
 */
package cn.valnetia.gamemaster.ui;

import cn.valnetia.gamemaster.R;

/**
 * 红包H5页面
 */

public class ActivityBonusH5 extends ActivityWebNoActionBar {

    @Override
    protected int getTitleRes() {
        return R.string.bonus_title;
    }

    @Override
    protected void onPageLoaded() {}

    @Override
    protected boolean isPullRefreshEnabled() {
        return false;
    }
}
