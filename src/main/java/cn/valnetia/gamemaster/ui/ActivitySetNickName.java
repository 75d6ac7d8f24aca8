/*
 * Lets the user edit a nickname and submit it to the server with an HTTP request. onCreate builds
 * the views, fills the input with UserProfile.getToken() and loads the server address. A
 * TextWatcher keeps the latest text in nickname and enables the save button only for changed,
 * non-empty text. A save click sends the JSON body through HttpClient with a
 * ChangeNickNameCallback, shows a loading dialog and schedules a five-second timeout check. The
 * callback sorts the reply into success (store the name, open ActivityMore) or error (date-limit
 * or sensitive-word notice); the timeout task reads the same callback's responded flag.
 */
package cn.valnetia.gamemaster.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpClient;
import cn.valnetia.gamemaster.token.HttpHeader;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改昵称Activity
 */
public class ActivitySetNickName extends ActivityBase implements View.OnClickListener {


    /**
     * Latest input text, written by the watcher and read by the save click and onSaveSuccess.
     */
    private String nickname;
    private EditText nicknameInput;
    private static final ServerUrl defaultServerAddress = HostConfig.getServerUrl(HostConfig.Region.HR);
    /**
     * Static, so one address is shared by every instance; onCreate sets it through
     * loadServerAddress before any request URL is built.
     */
    private static ServerUrl serverAddress;
    /**
     * Replaced on each save click; the timeout task polls the current instance through
     * isResponded.
     */
    private ChangeNickNameCallback saveCallback;
    private ActivityMore moreActivity = new ActivityMore();
    private TextView saveButton;
    private LinearLayout timeRemindLayout;
    private TextView timeRemindText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nickname);
        setupViews();
        loadServerAddress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.delete_text_button:
                // Clearing the text fires the watcher, which greys out save and removes its
                // listener.
                nicknameInput.setText("");
                break;
        }
    }

    private void setupViews(){
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        timeRemindText = (TextView) findViewById(R.id.before_time_remind);
        ImageView deleteTextButton = (ImageView) findViewById(R.id.delete_text_button);
        deleteTextButton.setOnClickListener(this);
        timeRemindLayout = (LinearLayout) findViewById(R.id.before_time_remind_layout);
        timeRemindLayout.setVisibility(View.GONE);
        // The text is set and the cursor moved before the watcher is attached, so the initial
        // value never enables save; save stays inactive until the user edits.
        nicknameInput.setText(UserProfile.getToken());
        //将光标移至文本末尾
        CharSequence text = nicknameInput.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
        nicknameInput.addTextChangedListener(nicknameWatcher);
    }

    /**
     * Reads saveButton, which is assigned only in initActionBarView, so that must have run before
     * the first text change.
     */
    TextWatcher nicknameWatcher = new TextWatcher() {//通过textwatcher动态判断昵称是否可点击
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            nickname = editable.toString();
            // Save is disabled when the text is empty or equals the stored value; e.g. stored
            // "Kai": typing "Kai" greys it out, "Kai2" turns it blue and attaches a new
            // SaveClickListener.
            if (nickname.equals("") || nickname.isEmpty() || nickname.equals(UserProfile.getToken())) {
                saveButton.setTextColor(getResources().getColor(R.color.color_B2B4BC));
                saveButton.setOnClickListener(null);
            } else {
                saveButton.setTextColor(getResources().getColor(R.color.color_4A81FF));
                saveButton.setOnClickListener(new SaveClickListener());
            }
        }
    };


    private void loadServerAddress() {
        setServerAddress(AppSettings.getSdkConfig().getServerUrl());
    }

    @Override
    protected View initActionBarView() {
        View contentView = super.initActionBarView();
        saveButton = (TextView) findViewById(R.id.save_nickname);
        return contentView;
    }

    private Runnable createTimeoutTask() {
        return new Runnable() {
            @Override
            public void run() {
                // After 5000 ms the dialog is hidden in every case; the timeout toast and the
                // "off" event appear only if no reply has reached onSuccess yet.
                Resources resources = getResources();
                MainHandler.getInstance().postDelayed(this, 5 * 1000);
                LoadingDialog.hide();
                if (!saveCallback.isResponded()) {//如果没有响应则提示显示错误信息
                    UiUtils.showToast(resources.getString(R.string.activity_set_nickname_timeout_remind));
                    StatReporter.reportEventWithLabel(getApplicationContext(), StatReporter.StatEvent.CHANGE_NICKNAME, "off");
                }
                MainHandler.getInstance().removeCallbacks(this);
            }
        };
    }

    private class SaveClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            //执行更改昵称
            try {
                SessionInfo sessionInfo = AccountManager.getInstance().getToken();
                saveCallback = new ChangeNickNameCallback(ActivitySetNickName.this);
                JSONObject jsonObject = new JSONObject();
                if (!TextUtils.isEmpty(nickname)) {
                    // Because save is clickable only for non-empty text, the body is normally
                    // {"appNickName": "<text>"}.
                    jsonObject.put("appNickName", nickname);
                }
                byte[] data = jsonObject.toString().getBytes();

                List<HttpHeader> httpHeaderList = HttpClient.RequestUtil.buildHeaders(
                        HttpClient.RequestUtil.getDefaultHeaders(), true, false);
                // The accessToken header is added only when AccountManager has a session;
                // otherwise the request goes without it.
                if (sessionInfo != null) {
                    httpHeaderList.add(new HttpHeader("accessToken", sessionInfo.getAccessToken()));
                }
                HttpClient.send(httpHeaderList, saveCallback, buildNicknameUrl(), data, 2000, 3000, true);
                LoadingDialog.show(ActivitySetNickName.this);
                // The delay is 5 * 1000 = 5000 ms, measured from this click.
                MainHandler.getInstance().postDelayed(createTimeoutTask(), 5 * 1000);//设置timeout,5秒后检查是否收到修改昵称的结果
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }


    @NonNull
    private URL buildNicknameUrl() throws MalformedURLException {//构建http请求
        // For user id 42 this gives "/api/v2/android/users/42/app_nick_name".
        String path = String.format("/api/v2/%s%s%s%s",
                "android",
                "/users/",
                AccountManager.getInstance().getUserId(),
                "/app_nick_name");
        return new URL(serverAddress.scheme, serverAddress.host, serverAddress.port, path);
    }

    public static void setServerAddress(ServerUrl serverUrl) {
        // A null address falls back to the HR-region URL from HostConfig.
        serverAddress = serverUrl == null ? defaultServerAddress : serverUrl;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_activity_set_nickname;
    }


    private static class ChangeNickNameCallback extends HttpCallback {//回调类
        /**
         * The weak reference lets the activity be collected while the request runs; each handler
         * returns early once it is gone.
         */
        private final WeakReference<ActivitySetNickName> activityRef;
        /**
         * Set on any reply, whatever its status code, so the timeout task skips the timeout toast
         * even after an error reply.
         */
        private boolean responded;
        private JSONObject responseJson;

        ChangeNickNameCallback(ActivitySetNickName daoActivity) {
            activityRef = new WeakReference<>(daoActivity);
            responded = false;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            responded = true;
            // Only 200 and 201 count as success; every other status goes to the error handler.
            if (HttpURLConnection.HTTP_OK == response.statusCode
                    || HttpURLConnection.HTTP_CREATED == response.statusCode) {
                handleSuccessResponse(response.body);
            } else {
                handleErrorResponse(response.body);
                try {
                    String responseBodyStr = new String(response.body);
                    JSONObject responseJson = new JSONObject(responseBodyStr);
                } catch (JSONException e) {

                }
            }

        }

        public boolean isResponded() {
            return responded;
        }

        protected void handleErrorResponse(byte[] data) {//请求更改昵称错误
            ActivitySetNickName activity = activityRef.get();
            if (activity == null) {
                return;
            }
            StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatReporter.StatEvent.CHANGE_NICKNAME, "off");
            try {
                responseJson = new JSONObject(new String(data));
                // getInt throws if the body is not JSON or lacks resultCode; the exception is
                // ignored and the dialog is then hidden only by the timeout task.
                final int errorCode = responseJson.getInt("resultCode");
                LoadingDialog.hide();
                // Codes other than 134 and 135 just hide the dialog without a message.
                if (errorCode == 134) {//限制修改日期
                    // limitDate arrives as a numeric string; it is shown with the yyyy-MM-dd
                    // HH:mm:ss pattern, or as the raw number if formatting fails.
                    Long limitDate = Long.parseLong(responseJson.getString("limitDate"));//将获取的时间转换为日期格式
                    activity.showLimitDateRemind(String.format("您已在三十天内修改过昵称，%s后可再次修改",
                            DateUtil.formatTimeOrDefault(limitDate, "yyyy-MM-dd HH:mm:ss", String.format("%s", limitDate))));
                } else if (errorCode == 135) {//敏感词
                    activity.showSensitiveWordRemind();
                }
            } catch (JSONException ignored) {
            }
        }

        private void handleSuccessResponse(byte[] data) {
            ActivitySetNickName activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The "on" event is reported before the body is parsed, so it is sent even if parsing
            // then fails.
            StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatReporter.StatEvent.CHANGE_NICKNAME, "on");
            try {
                String responseBodyStr = new String(data);
                // onSaveSuccess is reached only when the body parses as a JSON object; otherwise
                // the dialog stays up until the timeout task hides it.
                JSONObject responseJson = new JSONObject(responseBodyStr);

                LoadingDialog.hide();
                activity.onSaveSuccess();
            } catch (JSONException ignored) {

            }
        }
    }

    public void showLimitDateRemind(String remind) {//显示不能修改的时间
        // Save stays disabled only until the next edit, when the watcher decides again.
        saveButton.setTextColor(getResources().getColor(R.color.color_B2B4BC));//设置不可点击样式
        saveButton.setOnClickListener(null);//设置不可点击
        timeRemindText.setText(remind);//设置显示文字
        timeRemindLayout.setVisibility(View.VISIBLE);
    }

    public void showSensitiveWordRemind() {//显示敏感词提醒
        UiUtils.showToastRes(R.string.activity_set_nickname_sensitive_word_remind);
        saveButton.setTextColor(getResources().getColor(R.color.color_B2B4BC));
        saveButton.setOnClickListener(null);
    }

    public void onSaveSuccess() {//更改昵称成功
        // Storing the new name makes it the value the watcher compares against, then ActivityMore
        // is opened.
        UserProfile.setToken(nickname);
        UiUtils.startActivity(this, ActivityMore.class);
    }
}
