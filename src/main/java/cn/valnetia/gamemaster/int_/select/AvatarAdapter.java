/*
 * Shows avatar image URLs in a selection dialog and uploads the tapped one as the user's avatar.
 * bindAvatar loads each URL with Glide and marks the entry equal to selectedAvatar. A tap sends a
 * JSON body with the avatar to the user's avatar endpoint on the shared static apiConfig, shows a
 * loading dialog and schedules a five-second timeout task. UploadCallback records that a response
 * came; on status 200 or 201 it stores the avatar as the profile channel, notifies the listener
 * and dismisses the dialog, and the timeout task warns only if no response arrived.
 */
package cn.valnetia.gamemaster.int_.select;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.AvatarSelectDialog;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpClient;
import cn.valnetia.gamemaster.token.HttpHeader;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.ImageChooseShapeShowView;

import com.bumptech.glide.Glide;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

  private List<String> avatars;
  private Context context;

  private Activity activity;
  private String selectedAvatar;
  private AvatarSelectDialog dialog;
  private OnAvatarSelectedListener avatarListener;
  private Resources resources;

  @Override
  public void onBindViewHolder(@NonNull AvatarViewHolder avatarViewHolder, int i) {
    bindAvatar(avatarViewHolder, i);
  }

  @NonNull
  @Override
  public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return inflateViewHolder(viewGroup, i);
  }

  public AvatarAdapter(@NonNull Context context, @NonNull Activity activity,
      @NonNull List<String> avatars, @NonNull AvatarSelectDialog avatarSelectDialog,
      @NonNull String avatar) {
    this.resources = activity.getResources();
    this.context = context;
    this.activity = activity;
    selectedAvatar = avatar;
    dialog = avatarSelectDialog;
    this.avatars = avatars;
    // Static, so each new adapter resets the endpoint for all instances from the current SDK
    // config.
    setApiConfig(AppSettings.getSdkConfig().getApiConfig());
  }

  public AvatarViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.dialog_select_avatars_list_item, viewGroup, false);
    return new AvatarViewHolder(view);
  }

  public void bindAvatar(@NonNull AvatarViewHolder avatarViewHolder, int i) {
    String avatar = avatars.get(i);
    // The placeholder shows while the image loads.
    Glide.with(context).load(avatar)
        .placeholder(R.drawable.user_card_unlogin_head)
        .into(avatarViewHolder.avatarImage);
    // The entry equal to selectedAvatar gets a coloured border and the selected icon. Other
    // entries get a transparent border and stop their icon from drawing.
    if (TextUtils.equals(avatar, selectedAvatar)) {
      avatarViewHolder.avatarImage.setBorderColor(resources.getColor(R.color.color_4A81FF));
      avatarViewHolder.selectIcon.setWillNotDraw(false);
      avatarViewHolder.selectIcon.setImageDrawable(
          context.getResources().getDrawable(R.drawable.avatars_dialog_selected_icon));
    } else {
      avatarViewHolder.avatarImage.setBorderColor(Color.TRANSPARENT);
      avatarViewHolder.selectIcon.setWillNotDraw(true);
    }
    avatarViewHolder.avatarItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the avatar already stored as the profile channel just closes the dialog without
        // a request; this checks UserProfile, not selectedAvatar.
        if (avatar.equals(UserProfile.getChannel())) {
          dialog.dismiss();
          return;
        }
        try {
          final SessionInfo token = AccountManager.getInstance().getToken();
          // Replaced on each tap; the timeout task reads this field, so it checks whichever upload
          // was started last.
          uploadCallback = new UploadCallback(AvatarAdapter.this, avatar);
          JSONObject postData = new JSONObject();
          // An empty avatar sends the body "{}".
          if (!TextUtils.isEmpty(avatar)) {
            postData.put("avatar", avatar);
          }
          byte[] bytes = postData.toString().getBytes();
          List<HttpHeader> headers = HttpClient.RequestUtil.buildHeaders(
              HttpClient.RequestUtil.getDefaultHeaders(), true, false);
          // Without a session token the request goes out with only the default headers.
          if (token != null) {
            headers.add(new HttpHeader("accessToken", token.getAccessToken()));
          }
          HttpClient.send(headers, uploadCallback, buildAvatarUrl(), bytes, 2000, 3000, true);
          // The loading dialog and timeout start only after HttpClient.send has been called
          // without throwing.
          LoadingDialog.show(getActivity());
          MainHandler.getInstance().postDelayed(createTimeoutTask(), 5000);
        } catch (JSONException | IOException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private Activity getActivity() {
    return activity;
  }

  private Runnable createTimeoutTask() {
    final MainHandler handler = MainHandler.getInstance();
    return new Runnable() {
      @Override
      public void run() {
        // postDelayed re-queues this runnable and removeCallbacks at the end takes that copy off
        // again, so the task runs once per tap.
        handler.postDelayed(this, 5000);
        LoadingDialog.hide();
        // Any response, even a failing status, sets responded, so the toast and "off" event only
        // come when nothing answered within five seconds.
        if (!uploadCallback.isResponded()) {
          UiUtils.showToast(
              resources.getString(R.string.activity_set_nickname_timeout_remind));
          StatReporter.reportEventWithLabel(activity,
              StatReporter.StatEvent.CHANGE_AVATAR, "off");
        }
        handler.removeCallbacks(this);
      }
    };
  }

  public void setAvatarListener(@NonNull OnAvatarSelectedListener listener) {
    avatarListener = listener;
  }

  @Override
  public int getItemCount() {
    return avatars.size();
  }

  public interface OnAvatarSelectedListener {

    void onAvatarSelected(@NonNull String channel);
  }

  /**
   * Holds the avatar view, selection icon and clickable row, found once per row view.
   */
  static class AvatarViewHolder extends RecyclerView.ViewHolder {

    ImageChooseShapeShowView avatarImage;
    ImageView selectIcon;
    LinearLayout avatarItem;

    public AvatarViewHolder(View itemView) {
      super(itemView);
      avatarImage = itemView.findViewById(R.id.avatar_image);
      selectIcon = itemView.findViewById(R.id.judge_select_image);
      avatarItem = itemView.findViewById(R.id.avatars_item);
    }
  }

  private UploadCallback uploadCallback;

  @NonNull
  private URL buildAvatarUrl() throws MalformedURLException {
    // For user id 42 the path is /api/v2/android/users/42/avatar.
    String path = String
        .format("/api/v2/%s%s%s%s", "android", "/users/",
            AccountManager.getInstance().getUserId(), "/avatar");
    return new URL(
        apiConfig.scheme, apiConfig.host, apiConfig.port, path);
  }

  /**
   * Shared by all instances; setApiConfig never stores null, falling back to the
   * HostConfig.Region.HR server.
   */
  private static ServerUrl apiConfig;
  private static final ServerUrl defaultApiConfig = HostConfig.getServerUrl(HostConfig.Region.HR);

  public static void setApiConfig(ServerUrl apiConfig) {
    AvatarAdapter.apiConfig = apiConfig != null ? apiConfig : defaultApiConfig;
  }

  private static class UploadCallback extends HttpCallback {

    /**
     * A weak reference keeps a pending upload from holding the adapter, its dialog and activity in
     * memory.
     */
    private final WeakReference<AvatarAdapter> adapterRef;
    private String avatar;
    private boolean responded;

    UploadCallback(AvatarAdapter adapter, String avatar) {
      adapterRef = new WeakReference<>(adapter);
      this.avatar = avatar;
      this.responded = false;
    }

    @Override
    protected void onSuccess(HttpResponse response) {
      this.responded = true;
      // Only 200 and 201 count as success; responded is already true either way.
      if (200 == response.statusCode || 201 == response.statusCode) {
        handleSuccess();
      } else {
        onFailure(response.body);
      }
    }

    public boolean isResponded() {
      return responded;
    }

    /**
     * Reports "off" only while the adapter is still reachable, but hides the loading dialog in all
     * cases.
     */
    protected void onFailure(byte[] responseBody) {
      AvatarAdapter adapter = adapterRef.get();
      if (adapter != null) {
        StatReporter.reportEventWithLabel(adapter.getActivity(),
            StatReporter.StatEvent.CHANGE_AVATAR, "off");
      }
      LoadingDialog.hide();
    }

    private void handleSuccess() {
      AvatarAdapter adapter = adapterRef.get();
      if (adapter != null) {
        StatReporter.reportEventWithLabel(adapterRef.get().getActivity(),
            StatReporter.StatEvent.CHANGE_AVATAR, "on");
      }
      // The channel is saved even if the adapter is gone; only the listener call and dialog
      // dismissal need it.
      UserProfile.setChannel(avatar);
      LoadingDialog.hide();
      if (adapter == null) {
        return;
      }
      if (adapter.avatarListener != null) {
        adapter.avatarListener.onAvatarSelected(avatar);
      }
      adapter.dialog.dismiss();
    }
  }
}
