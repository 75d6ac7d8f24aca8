/*
 * Lists member privileges in a dialog, one row per MemberRightDetail, using VipPrivilegeAdapter in
 * its dialog style. Each show builds a fresh list and dialog, after closing the one left from the
 * previous call. Nothing is shown once the activity is gone.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.MemberRightDetail;
import cn.valnetia.gamemaster.ui.adapter.VipPrivilegeAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.List;

/**
 * 特权说明：以对话框列出每项特权的图标、名称和说明
 */
public class PrivilegeView {

    /** VipPrivilegeAdapter 的对话框样式 */
    private static final int TYPE_DIALOG = 1;

    private final Activity activity;
    /**
     * The dialog from the latest show, kept so the next call can close it; it is null before the
     * first show.
     */
    private Dialog dialog;

    public PrivilegeView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the given rights; a dialog still open from an earlier call is closed first. Nothing
     * is shown once the activity is gone.
     */
    public void show(@NonNull List<MemberRightDetail> rights) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // Closing the earlier dialog first keeps one privilege dialog on screen per PrivilegeView.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // TYPE_DIALOG selects the adapter's dialog row style; the rights list is handed over
        // before the adapter is attached.
        VipPrivilegeAdapter adapter = new VipPrivilegeAdapter(TYPE_DIALOG);
        adapter.setDetails(rights);
        list.setAdapter(adapter);

        // The title is not turned off here, unlike in AppDialog.
        dialog = new Dialog(activity, R.style.AppDialogTheme);
        dialog.setContentView(list);
        // A tap outside the list closes the dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
