/*
 * Runs WeChat login in two steps. WxLoginTask builds the request URL and JSON body on a background
 * thread, then sends them with HttpClient on the main thread. WxLoginCallback reads the reply's
 * user info and passes the whole response to a ThirdPartyLoginFragment subclass built with those
 * credentials. A missing code or a failure while building shows a login-failed toast and sends
 * nothing. The URL is kept in a field because it is made in doInBackground but used in
 * onPostExecute.
 */
package cn.valnetia.gamemaster.ui.user;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.login.LoginCredentials;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpClient;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.util.VersionHelper;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录流程：微信授权得到 code 后，由服务器换取微信用户资料并登录，结果交给 ThirdPartyLoginFragment 处理。
 */
public class LoginFlow {

    /**
     * Holds the nested classes only; it cannot be instantiated from outside.
     */
    private LoginFlow() {
    }

    /**
     * 用微信授权 code 登录：POST {vendor:"weixin", code} 到 sessions/access?grant_type=weixin，
     * 服务器返回 202 和 LoginResponse（userInfo 中带微信昵称和头像）。
     */
    public static class WxLoginTask extends AsyncTask<Void, Void, byte[]> {

        private final String code;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask orders after it;
         * stays null if building the URL fails.
         */
        @Nullable
        private URL url;

        public WxLoginTask(String code) {
            this.code = code;
        }

        public static void showError(String message) {
            UiUtils.showToast(message);
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            // A null or empty code returns null, which onPostExecute turns into the failure toast.
            if (TextUtils.isEmpty(code)) {
                return null;
            }
            try {
                Context context = AppMain.getContext();
                String version = VersionHelper.getVersionName(context);
                // Falls back to 4.0.0 when the app's version name cannot be read, so the version
                // query parameter is never empty.
                version = TextUtils.isEmpty(version) ? "4.0.0" : version;
                ServerUrl server = HostConfig.getServerUrl(HostConfig.Region.HR);
                // https on the HR region's host and port; only the version varies, and grant_type
                // is always weixin.
                url = new URL("https", server.host, server.port,
                        String.format("/apis/v1/android/sessions/access?version=%s&grant_type=weixin", version));
                JSONObject body = new JSONObject();
                body.put("vendor", "weixin");
                body.put("code", code);
                body.put("dalvolinId", "");
                // getBytes without a charset uses the platform default, which is UTF-8 on Android.
                return body.toString().getBytes();
            } catch (MalformedURLException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] body) {
            // Either value being null means the request could not be built.
            if (body == null || url == null) {
                showError(UiUtils.getStringRes(null, R.string.weixin_login_fail));
                return;
            }
            // Sent from the main thread; the answer comes back through a new WxLoginCallback.
            HttpClient.send(HttpClient.RequestUtil.buildHeaders(false), new WxLoginCallback(), url, body, true);
        }
    }

    /**
     * Takes the WeChat nickname and avatar from the answer and hands the answer to a
     * ThirdPartyLoginFragment holding them.
     */
    private static final class WxLoginCallback extends ActivityCallback {

        WxLoginCallback() {
            // No activity is given to the base callback.
            super(null);
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            String avatar = null;
            String nickName = null;
            // Only a 202 with a body is parsed; any other answer still reaches the handler, but
            // with a null avatar and nickname.
            if (response.code == HttpURLConnection.HTTP_ACCEPTED && response.body != null) {
                DalvolinUserInfo userInfo = new LoginResponse(response.body).getUserInfo();
                if (userInfo != null) {
                    avatar = userInfo.avatar;
                    nickName = userInfo.nickName;
                }
            }
            // A new handler is built for each response and its onSuccess is called directly,
            // without attaching it to an activity; it carries the WeChat profile as credentials.
            new WxLoginHandler(new LoginCredentials(avatar, nickName, LoginPlatform.WEIXIN)).onSuccess(response);
        }
    }

    /**
     * Concrete subclass so the callback can construct one with credentials; it adds nothing to
     * ThirdPartyLoginFragment.
     */
    private static final class WxLoginHandler extends ThirdPartyLoginFragment {
        WxLoginHandler(@NonNull LoginCredentials credentials) {
            super(credentials);
        }
    }
}
