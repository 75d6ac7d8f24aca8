/*
 * Base activity that uses the centered-title action bar layout; initActionBarView inflates it and
 * wires its back button to backClickListener, skipping that step when inflation returns null.
 */
package cn.valnetia.gamemaster.ui;

import android.view.View;
import android.widget.ImageView;

import cn.valnetia.gamemaster.R;

public class ActivityCenterTitleBase extends ActivityBase{

    @Override
    protected int getActionBarLayout() {
        return R.layout.center_title_action_bar;
    }

    @Override
    protected View initActionBarView() {
        View titleBar = inflateActionBarView();

        if (null != titleBar) {
            setupBackButton((ImageView) titleBar.findViewById(R.id.action_bar_back), backClickListener);
        }

        return titleBar;
    }
}
