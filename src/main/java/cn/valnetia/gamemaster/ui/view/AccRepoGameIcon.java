package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 加速报告中的游戏图标：与 {@link GameIconFrame} 相同的圆角图标，供报告页的布局使用。
 */
public class AccRepoGameIcon extends GameIconFrame {

    public AccRepoGameIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
