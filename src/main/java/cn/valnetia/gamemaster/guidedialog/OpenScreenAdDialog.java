/*
 * Shows a full-image ad dialog sized from the screen's shorter side and reports each close or
 * image tap. show computes the size, builds the dialog and binds the close and image views.
 * Tapping the image sets clicked, opens the ad's page through AdHelper and dismisses. When the
 * dialog came from the main page, dismiss hands control back to DialogTaskManager: it finishes the
 * current task after a tap and moves to the next one otherwise.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.data.DialogTaskManager;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.file.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告对话框
 */
public class OpenScreenAdDialog extends BaseDialog {

    /**
     * 触发广告的来源
     */
    public enum AdSource {

        /**
         * 来源于主首页的 OpenScreenAd 功能
         */
        FRAGMENT_MAIN_OS_AD,

        /**
         * 来源于我的页面的 OpenScreenAd 功能
         */
        FRAGMENT_USER_CENTER_OS_AD
    }

    /**
     * clicked starts false for each instance; only the image tap sets it.
     */
    private OpenScreenAdDialog(@NonNull Activity activity, @LayoutRes int layoutId, int widthPixels, int heightPixels,AdSource adSource) {
        super(activity, layoutId, widthPixels, heightPixels);
        source = adSource;
        clicked = false;
    }

    public static boolean adClicked;

    /**
     * 显示对话框
     *
     * @param activity  Activity
     * @param image     图片
     * @param pageId    跳转的页面 ID
     * @param title     跳转的标题
     * @param extra     跳转的额外信息，可以为 null
     */
    @NonNull
    public static OpenScreenAdDialog show(Activity activity,
                                          Drawable image,
                                          int pageId, String title, @Nullable String extra, boolean isTools, boolean saveSession,AdSource adSource) {
        final float[] dialogSizeDp = getDialogSize(activity);
        // The window size is rounded here, while the unrounded width is passed on to size the
        // image.
        int widthPx = Math.round(dialogSizeDp[0]);
        int heightPx = Math.round(dialogSizeDp[1]);
        OpenScreenAdDialog dialog = new OpenScreenAdDialog(activity, R.layout.dialog_open_screen, widthPx, heightPx,adSource);
        dialog.bindViews(activity, image, pageId, title, extra,isTools, saveSession,dialogSizeDp[0]);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 获取对话框大小
     */
    private static float[] getDialogSize(Activity activity) {
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final int screenWidthDp;
        // Using the smaller side keeps the dialog the same size in both orientations; for example,
        // a 1920x1080 landscape screen uses 1080.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) { // Landscape, use height
            screenWidthDp = displayMetrics.heightPixels;
        } else {  // Portrait, use width
            screenWidthDp = displayMetrics.widthPixels;
        }
        // With a 1080 px side, the width is 972 and the height is 972*1.4 = 1360.8 plus 60 dp
        // converted to pixels.
        float dialogWidth = screenWidthDp * 0.9f;
        float dialogHeight = dialogWidth * 1.4f + DensityUtils.dpToPxFloat(activity, 60);
        return new float[] {dialogWidth, dialogHeight};
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only FRAGMENT_MAIN_OS_AD dialogs drive the DialogTaskManager queue; a dialog from the
        // user center source just closes.
        if (AdSource.FRAGMENT_MAIN_OS_AD == source){
            if (clicked) {
                DialogTaskManager.getInstance().finishCurrentTask();
            } else {
                DialogTaskManager.getInstance().executeNext();
            }
        }
    }

    private boolean clicked;
    private AdSource source;

    private void bindViews(final Activity activity,
                           Drawable adImage,
                           final int pageId, final String title, final String extra,final boolean fullScreen,final boolean newTask, float dialogWidthDp) {
        findViewById(R.id.view_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks a close in the report. The close view leaves clicked false, so
                // dismiss then calls executeNext.
                reportPromptClick(activity,UiUtils.isFeatureOneOn(),false);
                dismiss();
            }
        });
        if (adImage != null) {
            ImageView imageView = (ImageView) findViewById(R.id.img_view_ad);
            imageView.setImageDrawable(adImage);
        }

        View imageView = findViewById(R.id.img_view_ad);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // The image height uses the same 1.4 factor as getDialogSize, e.g. round(972*1.4) = 1361
        // px, which leaves the 60 dp part of the window height for the rest of the layout.
        layoutParams.height = Math.round(dialogWidthDp * 1.4f);
        imageView.setLayoutParams(layoutParams);

        findViewById(R.id.img_view_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so the overridden dismiss sees the tap and finishes the
                // current task instead of moving on.
                clicked = true;
                reportPromptClick(activity,UiUtils.isFeatureOneOn(),true);
                // fullScreen and newTask carry the isTools and saveSession arguments of show.
                AdHelper.getInstance().openPage(activity, pageId, title, extra,fullScreen,newTask);
                dismiss();
            }
        });
    }

    private void reportPromptClick(Context context,boolean isHuawei, boolean isBtn) {
        Map<String, String> params = new HashMap<>();
        params.put("prompt_show_channel",isHuawei ? "huawei" : "others");
        params.put("btnClick",isBtn ? "click" : "close");
        StatReporter.reportEventWithMap(context,StatReporter.StatEvent.EVENT_FRONTPAGE_PROMPT_H5_CLICK,params);
    }
}
