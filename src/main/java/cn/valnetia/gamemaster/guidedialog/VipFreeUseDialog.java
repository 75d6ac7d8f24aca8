/*
 * Shows a free-VIP notice with the free day count and a list of privileges, then on close
 * refreshes VIP status and lets the caller retry. The constructor fills the privilege RecyclerView
 * from two string arrays and a matching icon array. showVipFreeUse wires two buttons that only
 * dismiss, and the dismiss listener reports a click event and starts VipStatusUpdater with its own
 * listener. Success calls the caller's RetryListener; failure opens an ErrorDialog whose retry
 * button reruns the update and whose cancel button clears shared prompt flags before calling the
 * RetryListener too.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.MemberRightDetail;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.ErrorDialog;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.BaseAccountFragment;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;
import cn.valnetia.gamemaster.ui.view.Web;

import java.util.ArrayList;
import java.util.List;

public class VipFreeUseDialog extends BaseDialog {

  /**
   * Icons by position in the label array; buildPrivileges reads privilegeIcons[i] for every label,
   * so there must be at least as many icons as labels.
   */
  private int[] privilegeIcons = new int[]{
      R.mipmap.purchase_global_line,
      R.mipmap.purchase_extreme_sports,
      R.mipmap.purchase_google_account_accel,
      R.mipmap.purchase_overseas_accel
  };
  /**
   * Static flag set true by show(); nothing in this class sets it back.
   */
  public static boolean isShown = false;

  private VipFreeUseDialog(@NonNull Activity activity, int id, int w, int h) {
    super(activity, id, w, h);
    // Runs after BaseDialog has set the content view, so the RecyclerView can be found.
    setupPrivilegeList(activity);
  }

  public static void showVipFreeUse(@NonNull Activity activity,
      @Nullable BaseAccountFragment.RetryListener listener) {
    final VipFreeUseDialog dialog;
    // 300 x 468 dp window; taps outside it are ignored.
    dialog = new VipFreeUseDialog(activity, R.layout.dialog_vip_free_use, 300, 468);
    dialog.setCanceledOnTouchOutside(false);
    TextView dialogIknow = dialog.findViewById(R.id.dialog_i_know);
    dialogIknow.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dialog.dismiss();
      }
    });
    TextView textView = dialog.findViewById(R.id.dialog_vip_free_use_days);
    String template = activity.getString(R.string.free_vip_dialog_title);
    int freeDays = Products.freeAccelDays;
    // The template takes the free day count, read from Products.freeAccelDays at each call.
    textView.setText(String.format(template, freeDays));
    // Bound before show() so that every close, by either button or otherwise, starts the status
    // update.
    bindDismissListener(activity,dialog,listener);
    dialog.show();
    StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.VIP_RECEIVE_WINDOW_SHOW);
  }

  private static void bindDismissListener(@NonNull final Activity activity,
      @NonNull final VipFreeUseDialog dialog,
      @Nullable final BaseAccountFragment.RetryListener listener) {
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface d) {
        // Each close counts as a click for statistics, whichever way the dialog was closed.
        StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.VIP_RECEIVE_WINDOW_CLICK);
        VipStatusUpdater.UpdateListener updateListener = new VipStatusUpdater.UpdateListener() {
          @Override public boolean isCancelled() {
            return false;
          }

          @Override public boolean isFinished() {
            return true;
          }

          // A successful update lets the caller run its retry; with a null listener nothing more
          // happens.
          @Override public void onSuccess2() {
            if (listener != null) {
              listener.onRetry();
            }
          }

          @Override public void onFailure2(int statuesCode) {
            // A new error dialog per failure; both its buttons share clickListener, which as a
            // field of this listener is already set when this runs.
            ErrorDialog errorDialog = new ErrorDialog(activity);
            errorDialog.init();
            errorDialog.setMessage(activity.getString(R.string.free_vip_identify_false));
            errorDialog.setNegativeButton(R.string.cancel, clickListener);
            errorDialog.setPositiveButton(R.string.retry, clickListener);
            errorDialog.show();
          }

          // Reuses this same listener, so a repeated failure shows another error dialog and
          // retrying can go on as long as the user chooses it.
          private void retryUpdate() {
            VipStatusUpdater
                .startCallbackUpdate(activity, MainHandler.getInstance(), this);
          }

          private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              if (which == DialogInterface.BUTTON_POSITIVE) {
                retryUpdate();//retry
              }else if (which == DialogInterface.BUTTON_NEGATIVE){
                // Cancel resets these shared FragmentMain flags and Web.pendingGameId, then still
                // calls onRetry, so the caller's retry runs after both success and cancel.
                FragmentMain.sharePromptShown = false;
                FragmentMain.wifiTipShown = false;
                FragmentMain.vipPromptShown = false;
                Web.pendingGameId = null;
                if (listener != null){
                  listener.onRetry();
                }
              }
            }
          };


        };
        // First attempt; it and later retries post through the MainHandler instance.
        VipStatusUpdater.startCallbackUpdate(activity, MainHandler.getInstance(), updateListener);
      }
    });
  }

  @Override
  public void show() {
    super.show();
    isShown = true;
  }
  private void setupPrivilegeList(Activity activity) {
    RecyclerView rvPrivilegeDetail = findViewById(R.id.rv_dialog_member_privilege_detail);
    // false lets the RecyclerView re-measure itself as its item count changes.
    rvPrivilegeDetail.setHasFixedSize(false);
    List<MemberRightDetail> privileges = buildPrivileges(activity);
    PrivilegeAdapter adapter = new PrivilegeAdapter(privileges);
    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    rvPrivilegeDetail.setLayoutManager(layoutManager);
    rvPrivilegeDetail.setAdapter(adapter);
  }

  /**
   * Pairs labels[i], descriptions[i] and privilegeIcons[i] for each label; a description array
   * shorter than the labels, or more than four labels, throws ArrayIndexOutOfBoundsException.
   * Three labels give three rows, each with the icon at the same index.
   */
  private List<MemberRightDetail> buildPrivileges(Context context) {
    context = UiUtils.getNonNullContext(context);
    List<MemberRightDetail> privileges = new ArrayList<>();
    String[] labels = context.getResources().getStringArray(R.array.free_vip_privilege_label);
    String[] descriptions = context.getResources()
        .getStringArray(R.array.free_vip_privilege_description);
    for (int i = 0; i < labels.length; ++i) {
      MemberRightDetail momberRightDetail = new MemberRightDetail();
      momberRightDetail.setImg(privilegeIcons[i]);
      momberRightDetail.setLabel(labels[i]);
      momberRightDetail.setDescription(descriptions[i]);
      privileges.add(momberRightDetail);
    }
    return privileges;
  }

  /**
   * Binds each MemberRightDetail to one row; getItemCount treats a null list as empty.
   */
  public static class PrivilegeAdapter extends RecyclerView.Adapter<PrivilegeAdapter.PrivilegeViewHolder> {
    private List<MemberRightDetail> privileges;

    @Override public void onBindViewHolder(@NonNull PrivilegeViewHolder privilegeViewHolder, int i) {
      bindPrivilege(privilegeViewHolder,i);
    }

    @NonNull @Override public PrivilegeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
      return inflateViewHolder(viewGroup,i);
    }

    public PrivilegeAdapter(@NonNull List<MemberRightDetail> privileges) {
      this.privileges = privileges;
    }

    @NonNull public PrivilegeViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
      // attachToRoot is false because the RecyclerView adds the row view itself.
      View view = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.item_free_vip_privilege, viewGroup, false);
      return new PrivilegeViewHolder(view);
    }

    public void bindPrivilege(@NonNull PrivilegeViewHolder privilegeViewHolder, int i) {
      privilegeViewHolder.bind(privileges.get(i));
    }

    @Override public int getItemCount() {
      if (privileges == null) {
        return 0;
      }
      return privileges.size();
    }

    /**
     * Looks up the icon and two text views once per row view, so bind only sets values when rows
     * are recycled.
     */
    static class PrivilegeViewHolder extends RecyclerView.ViewHolder{
      private TextView descriptionText;
      private TextView labelText;
      private ImageView icon;

      PrivilegeViewHolder(@NonNull View itemView) {
        super(itemView);
        this.icon = itemView.findViewById(R.id.img_item_vip_privilege_dialog);
        this.labelText = itemView.findViewById(R.id.tv_item_vip_privilege_dialog);
        this.descriptionText = itemView.findViewById(R.id.tv_item_description_vip_privilege_dialog);
      }

      void bind(@NonNull MemberRightDetail detail) {
        this.icon.setImageResource(detail.getImg());
        labelText.setText(detail.getLabel());
        descriptionText.setText(detail.getDescription());
      }
    }
  }
}
