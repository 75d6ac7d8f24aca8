/*
 * Places a content text and a tips text into the layout that BaseDialog inflates, and offers
 * setters for both. The views stay null when inflateLayout returns null, so every setter checks
 * its view first, and the calls then do nothing.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class CommonAlertDialog extends BaseDialog {

    private TextView contentView;
    private TextView tipsView;

    /**
     * Package-private, so it can only be built from inside this package.
     */
    CommonAlertDialog(@NonNull Activity activity) {
        super(activity);
        View rootView = inflateLayout(R.layout.dialog_common_alert_with_tips);

        if (rootView != null) {
            contentView = (TextView) rootView.findViewById(R.id.dialog_content);
            tipsView = (TextView) rootView.findViewById(R.id.dialog_tips);
        }
    }

    /**
     * 设置内容
     * @param resId 资源ID
     */
    @Override
    public void setContent(int resId){
        if(contentView != null){
            contentView.setText(resId);
        }
    }

    /**
     * 设置内容
     * @param content 内容
     */
    @Override
    public void setContent(CharSequence content){
        if(contentView != null){
            contentView.setText(content);
        }
    }

    /**
     * 设置Tips文本
     * @param tipsId 文本资源ID
     */
    public void setTipsText(int tipsId){
        if(tipsView != null){
            tipsView.setText(tipsId);
        }
    }

    /**
     * GONE also removes the space the tips take up. Nothing in this class makes them visible
     * again.
     */
    public void hideTips(){
        if(tipsView != null){
            tipsView.setVisibility(View.GONE);
        }
    }
}
