/*
 * Builds and sends the app's account, session, task, coupon, product and account-merge HTTP
 * requests, and each response goes to the ActivityCallback passed in. Every public entry point
 * first calls checkNetwork, then builds a URL with one of the private builders, which read the
 * shared static config for host and port. Where needed it adds a JSON body, picks headers from
 * RequestUtil or the local auth-header builders, and passes everything to HttpClient. Passwords
 * are sent only as SHA-1 digests in Base64, and several calls hash them again with a per-request
 * nonce that also goes into the signed headers. A call to setConfig changes the server for every
 * request built after it.
 */
package cn.valnetia.gamemaster.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.network.ProxyChecker;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpClient;
import cn.valnetia.gamemaster.token.HttpClient.RequestUtil;
import cn.valnetia.gamemaster.token.HttpHeader;
import cn.valnetia.gamemaster.pay.order.PayOrdersApi;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.util.VersionHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    /**
     * Fallback server address, taken from HostConfig for Region.HR; setConfig restores it when
     * given null.
     */
    private final static ServerUrl defaultConfig = HostConfig.getServerUrl(HostConfig.Region.HR);

    /**
     * Current server used by every builder in this class except buildPayUrl; buildApiUrl and
     * createUrl read it each time they run, so a setConfig call applies to all URLs built after
     * it.
     */
    private static ServerUrl config = defaultConfig;

    /**
     * 设置账户系统地址
     *
     * @param config 待设置的账户系统地址，传入null则使用默认地址
     */
    public static void setConfig(ServerUrl config) {
        // A null argument restores the default rather than leaving the previous value or storing
        // null, so config is never null after this call.
        AccountApi.config = (config != null) ? config : defaultConfig;
    }

    @NonNull
    private static URL buildApiUrl(@NonNull String path)
            throws MalformedURLException {
        // Uses the scheme from config, unlike buildAppsApiUrl, which forces https.
        return createUrl(config.scheme, path);
    }

    @NonNull
    private static URL createUrl(@NonNull String scheme, @NonNull String path)
            throws MalformedURLException {
        // Only the protocol comes from the caller; host and port always come from config. For
        // example, buildAppsApiUrl passes "https" but still targets config.host and config.port.
        return new URL(scheme, config.host, config.port, path);
    }

    static URL buildV2Url(String path) throws MalformedURLException {
        // Example: buildV2Url("verification_codes") gives the path
        // /api/v2/android/verification_codes on the configured server.
        return buildVersionedUrl("v2", path);
    }

    static URL buildVersionedUrl(@NonNull String v, @NonNull String path)
            throws MalformedURLException {
        // The path is inserted without encoding, so it may carry a query string. For example, v
        // "v3" and path "coupons?user=42" give /api/v3/android/coupons?user=42, and URL keeps the
        // query as part of the file part.
        return buildApiUrl(String.format("/api/%s/android/%s", v, path));
    }

    @NonNull
    private static URL buildUserTaskUrl(@NonNull String path, @NonNull String user)
            throws MalformedURLException {
        // The user id comes before the task path: user "42" and path "abc" give
        // /api/v2/android/users/42/tasks/abc.
        return buildApiUrl(String.format("/api/v2/android/users/%s/tasks/%s", user, path));
    }


    @NonNull
    private static URL buildAppsApiUrl(@NonNull String requestUri)
            throws MalformedURLException {
        // Uses the /apis/v1/android/ prefix, not /api/..., and always https, whatever scheme
        // config holds.
        return createUrl("https", "/apis/v1/android/" + requestUri);
    }

    /**
     * 校验网络，每次都使用最新的ProxyChecker.instance。
     */
    public static boolean checkNetwork(ActivityCallback callback) {
        // Reads ProxyChecker.instance on every call instead of keeping a reference, so a replaced
        // instance is picked up at once.
        return checkNetworkState(callback, ProxyChecker.instance);
    }

    private static boolean checkNetworkState(ActivityCallback callback, ProxyChecker proxyChecker) {
        // The check passes only when isVpnActive returns true; any other state counts as no
        // network.
        if (proxyChecker.isVpnActive()) {
            return true;
        }
        // A null callback is allowed here; the caller then learns of the failure only through the
        // false return value.
        if (callback != null) {
            callback.onNetworkUnavailable();
        }
        return false;
    }

    public static String sha1Base64(String s) {
        // Null or empty input comes back unchanged, which is why callers test TextUtils.isEmpty
        // themselves before hashing.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        // Starts as the input so that, if the SHA1 digest is unavailable, the unhashed string is
        // returned instead of null.
        String result = s;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            // String.getBytes uses the platform default charset, so the digest depends on that
            // encoding of the input.
            byte[] bytes = messageDigest.digest(s.getBytes());
            // NO_WRAP leaves out line breaks, so the 20-byte digest becomes a single 28-character
            // string that can be joined with a nonce and hashed again.
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void login(String phoneNumber, String password, String code, @Nullable String
            entranceType, @Nullable String[] couponList, ActivityCallback callback) {
        // Passes a null oneClickToken, so neither the one-click grant nor the oneClickToken field
        // is sent.
        loginFull(phoneNumber, password, code, entranceType, couponList, null, callback);
    }

    /**
     * 登录帐号
     */
    public static void loginFull(String phoneNumber, String password, String code,
                                 @Nullable String entranceType, @Nullable String[] couponList,
                                 @Nullable String oneClickToken,
                                 ActivityCallback callback) {
        // When this fails, checkNetworkState has already called onNetworkUnavailable if a callback
        // was given, so a bare return is enough.
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            // An empty version name is replaced with "4.0.0", so the version query parameter is
            // never empty; every version-tagged request in this class repeats this step.
            version = version.equals("") ? "4.0.0" : version;
            String requestUri = String.format("sessions/access?version=%s", version);
            // Both grant_type parameters are added if both a code and a one-click token are given.
            // For example, version "5.1" with a code gives
            // "sessions/access?version=5.1&grant_type=short_message".
            if (!TextUtils.isEmpty(code)) {
                requestUri = String.format("%s&grant_type=short_message", requestUri);
            }
            if(!TextUtils.isEmpty(oneClickToken)) {
                requestUri = String.format("%s&grant_type=one_click_login", requestUri);
            }
            URL url = buildAppsApiUrl(requestUri);
            JSONObject jBody = new JSONObject();
            // The same nonce must salt the password hash and go into buildSignedHeaders below; a
            // separate nonce for either would break the pairing.
            String nonce = RequestUtil.generateNonce();
            jBody.put("phoneNumber", phoneNumber);
            // Sent value is sha1Base64(sha1Base64(password) + nonce); an empty password, as in
            // code-only or one-click login, sends "".
            jBody.put("passwordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(sha1Base64(password) + nonce));
            jBody.put("dalvolinId", "");
            jBody.put("code", TextUtils.isEmpty(code) ? "" : code);
            // Optional fields are left out of the body when empty, instead of being sent as empty
            // strings.
            if (!TextUtils.isEmpty(entranceType)) {
                jBody.put("entranceType", entranceType);
            }
            // The array keeps the order of couponList, and null elements are put as they are.
            if (null != couponList && couponList.length > 0) {
                JSONArray jArray = new JSONArray();
                for (int i = 0; i < couponList.length; i++) {
                    jArray.put(couponList[i]);
                }
                jBody.put("couponList", jArray);
            }
            if(!TextUtils.isEmpty(oneClickToken)) {
                jBody.put("oneClickToken", oneClickToken);
            }
            // Like every body here, the JSON text is turned into bytes with the platform default
            // charset.
            byte[] body = jBody.toString().getBytes();
            // Signed headers carry the nonce used for passwordSha1 above.
            HttpClient.send(RequestUtil.buildSignedHeaders(nonce, true, false),
                    callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 短信请求入口；二选一
     *
     * @param phoneNumber 手机号码
     * @param userId      用户id
     */
    public static boolean requestVerificationCode(String phoneNumber, String userId, ActivityCallback callback) {
        // Returns true whenever the network check passed, even if building the request then
        // failed; false means only that the network check failed.
        if (checkNetwork(callback)) {
            try {
                URL url = buildV2Url("verification_codes");
                JSONObject jBody = new JSONObject();
                // Either the phone number or the user id may be given; each is left out when
                // empty, so a body with both or neither is also possible.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    jBody.put("phoneNumber", phoneNumber);
                }
                if (!TextUtils.isEmpty(userId)) {
                    jBody.put("userId", userId);
                }
                // Uses the HttpClient.send overload without explicit headers.
                HttpClient.send(callback, url, jBody.toString().getBytes(), true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onNetworkUnavailable();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onNetworkUnavailable();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 创建帐号
     *
     * @param phoneNumber 手机号码
     * @param password    密码
     * @param code        验证码
     */
    public static void register(String phoneNumber, String password, String code, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            URL url = buildAppsApiUrl(String.format("user/register?version=%s", version));
            JSONObject jBody = new JSONObject();
            String nonce = RequestUtil.generateNonce();
            jBody.put("phoneNumber", phoneNumber);
            // Unlike login, the password is hashed only once with no nonce, although a nonce is
            // still created for the signed headers.
            jBody.put("passwordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(password));
            jBody.put("verificationCode", code);
            jBody.put("dalvolinId", "");
            byte[] body = jBody.toString().getBytes();
            HttpClient.send(RequestUtil.buildSignedHeaders(nonce, true, false), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定手机号
     */
    public static void bindPhoneNumber(String phoneNumber, String password, String code, String dalvolinId,
                                       String userId, String anotherUid, boolean needTask,
                                       String type, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            // The user id goes into the path unencoded, and the version is appended as a query
            // parameter.
            URL url = buildAppsApiUrl(String.format("users/%s/bindPhoneNum?version=%s", userId, version));
            JSONObject jBody = new JSONObject();
            jBody.put("phoneNumber", phoneNumber);
            jBody.put("passwordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(password));
            jBody.put("verificationCode", code);
            jBody.put("sessionId", dalvolinId);
            jBody.put("refreashToken", anotherUid);
            jBody.put("dalvolinId", "");
            // needTask is sent as a JSON boolean under isDoTask, not as a string.
            jBody.put("isDoTask", needTask);
            jBody.put("vendor", type);
            byte[] body = jBody.toString().getBytes();
            // Unsigned headers: no nonce is generated, because no field here is salted.
            HttpClient.send(RequestUtil.buildHeaders(true), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改密码
     */
    public static void changePassword(String password, String newPassword, String userId,
                                      String token, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            URL url = buildAppsApiUrl(String.format("users/%s/password?version=%s", userId, version));
            JSONObject jBody = new JSONObject();
            String nonce = RequestUtil.generateNonce();
            // The old password is salted with the nonce, as in login. The new password goes out
            // twice: as a plain digest under passwordSha1 and as a nonce-salted digest under
            // passwordLoginSha1.
            jBody.put("oldPasswordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(sha1Base64(password) + nonce));
            jBody.put("passwordSha1", sha1Base64(newPassword));
            jBody.put("passwordLoginSha1", sha1Base64(sha1Base64(newPassword) + nonce));
            // The token argument is sent under the key phoneNum.
            jBody.put("phoneNum", token);
            byte[] body = jBody.toString().getBytes();
            // The nonce salting both password fields is the one passed to the signed headers.
            HttpClient.send(RequestUtil.buildSignedHeaders(nonce, true, true), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置密码
     *
     * @param phoneNumber 手机号
     * @param password    密码
     * @param code        验证码
     * @param userId      用户id
     */
    public static void resetPassword(String phoneNumber, String password, String code, String userId,
                                     ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            URL url = buildAppsApiUrl(String.format("user/password?version=%s", version));
            JSONObject jBody = new JSONObject();
            String nonce = RequestUtil.generateNonce();
            // Missing phone number or user id become empty strings, so both keys are always in the
            // body.
            jBody.put("phoneNumber", TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber);
            jBody.put("userId", TextUtils.isEmpty(userId) ? "" : userId);
            jBody.put("passwordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(password));
            jBody.put("verificationCode", code);
            jBody.put("dalvolinId", "");
            byte[] body = jBody.toString().getBytes();
            HttpClient.send(RequestUtil.buildSignedHeaders(nonce, true, false), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除会话
     *
     * @param accessToken 会话token
     */
    public static void deleteSession(String accessToken, @NonNull ActivityCallback callback) {
        // The callback is declared non-null here and is used without a null check when the URL
        // fails.
        if (checkNetwork(callback)) {
            List<HttpHeader> header = RequestUtil.buildHeaders(true);
            URL url;
            try {
                // The access token is appended to the path as it is, for example sessions/abc
                // becoming /api/v2/android/sessions/abc.
                url = buildV2Url("sessions/" + accessToken);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                callback.onNetworkUnavailable();
                return;
            }
            // Ends the session with an HTTP DELETE and no body.
            HttpClient.delete(header, callback, url, true);
        }
    }

    public static void refreshSession(String token, String userId, ActivityCallback callback) {
        // An empty token returns before the network check, so the callback is never called in this
        // case.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            // The user id, not the token, goes into the path; the token travels in the body under
            // refreashToken.
            URL url = buildAppsApiUrl(String.format("session/%s/refresh?version=%s", userId, version));
            JSONObject jBody = new JSONObject();
            String nonce = RequestUtil.generateNonce();
            jBody.put("refreashToken", token);
            jBody.put("dalvolinId", "");
            byte[] body = jBody.toString().getBytes();
            List<HttpHeader> headers = RequestUtil.buildSignedHeaders(nonce, true, true);
            // Adds a Connection: close header to the list from buildSignedHeaders, so that list
            // must be mutable.
            headers.add(new HttpHeader("Connection", "close"));
            HttpClient.send(headers, callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the network check fails or the URL is malformed; in the malformed case
     * the callback is not notified.
     */
    public static boolean fetchUser(String userId, ActivityCallback callback) {
        if (checkNetwork(callback)) {
            List<HttpHeader> header = RequestUtil.buildHeaders(true);
            URL url;
            try {
                url = buildV2Url("users/" + userId);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
            HttpClient.get(header, callback, url, true);
            return true;
        }
        return false;
    }

    public static boolean getUserData(String requestPath, ActivityCallback callback) {
        // Sends the user request with no body.
        return sendUserRequest(requestPath, null, callback);
    }

    public static boolean sendUserRequest(String requestPath,
                                          byte[] data,
                                          ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return false;
        }
        // Needs a stored session; with no session, a null path or a null callback it returns false
        // after the network check, without notifying anyone.
        SessionInfo session = AccountManager.getInstance().getToken();
        if (requestPath == null || callback == null || session == null) {
            return false;
        }
        List<HttpHeader> header = RequestUtil.buildHeaders(true);
        URL url;
        try {
            // The user id comes from the stored session, so a request path for another user cannot
            // be formed here.
            url = buildUserTaskUrl(requestPath, session.getUserId());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        // The data array is passed through as it is, including null.
        HttpClient.send(header, callback, url, data, true);
        return true;
    }

    public static void fetchUserTask(String taskId, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        // Any missing input ends the call silently, because this method returns nothing.
        SessionInfo session = AccountManager.getInstance().getToken();
        if (taskId == null || callback == null || session == null) {
            return;
        }
        List<HttpHeader> header = RequestUtil.buildHeaders(true);
        URL url;
        try {
            url = buildUserTaskUrl(taskId, session.getUserId());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        HttpClient.get(header, callback, url, true);
    }

    public static boolean fetchTasks(ActivityCallback callback, String version) {
        if (!checkNetwork(callback)) {
            return false;
        }
        String userId = AccountManager.getInstance().getUserId();
        // Example: user "42" and version "5.0" give users/42/tasks?client_version=5.0; with no
        // user id, the request is tasks?client_version=5.0.
        String suffix = "tasks?client_version=" + version;
        String uri = (!TextUtils.isEmpty(userId)) ?
                String.format("users/%s/" + suffix, userId) : suffix;
        URL url;
        try {
            url = buildV2Url(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        HttpClient.get(RequestUtil.buildHeaders(true), callback, url, true);
        return true;
    }

    public static boolean fetchPointsHistory(long before, int n, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return false;
        }
        SessionInfo tokenInfo = AccountManager.getInstance().getToken();
        if (tokenInfo == null) {
            return false;
        }
        // Paging arguments are formatted as decimals: user "42", before 1000 and n 20 give
        // users/42/history/points?before=1000&n=20.
        String uri = String.format("users/%s/history/points?before=%d&n=%d",
                tokenInfo.getUserId(),
                before,
                n);
        URL url;
        try {
            url = buildV2Url(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        HttpClient.get(RequestUtil.buildHeaders(true), callback, url, true);
        return true;
    }

    public static boolean fetchCoupons(ActivityCallback callback, boolean isShowAll) {
        if (!checkNetwork(callback)) {
            return false;
        }
        URL url;
        try {
            // isShowAll chooses the endpoint: v2 coupons with entranceType=android_h5, otherwise
            // the v3 coupons list with no query.
            if (isShowAll) {
                url = buildV2Url("coupons?entranceType=android_h5");
            } else {
                url = buildVersionedUrl("v3", "coupons");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        // Uses the overload without headers or body.
        HttpClient.send(callback, url, true);
        return true;
    }

    /**
     * 优惠券兑换
     *
     * @param couponsId 优惠券id
     * @param callback  回调
     */
    public static void useCoupon(String couponsId, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        // Needs both a profile and a session token; if either is missing it returns without
        // calling the callback.
        UserProfile profile = AccountManager.getInstance().getUserSession();
        SessionInfo token = AccountManager.getInstance().getToken();
        if (profile == null || token == null) {
            return;
        }
        // The user id comes from the profile, while the access token comes from the session.
        String uid = profile.getUserId();
        try {
            JSONObject jObject = new JSONObject();
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            // The user id and coupon id go into the path unencoded, for example
            // users/42/coupons/7?version=5.0.
            URL url = buildAppsApiUrl(String.format("users/%s/coupons/%s?version=%s", uid, couponsId, version));
            jObject.put("userId", uid);
            jObject.put("token", token.getAccessToken());
            byte[] body = jObject.toString().getBytes();
            // The accelerator token from UserIdentifier becomes the bearer Authorization header,
            // and the session access token travels in a separate accessToken header.
            String certToken = UserIdentifier.getAccelToken();
            List<HttpHeader> header = buildAuthHeaders(certToken, token.getAccessToken());
            HttpClient.send(header, callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean fetchUserCoupons(ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return false;
        }
        SessionInfo tokenInfo = AccountManager.getInstance().getToken();
        if (tokenInfo == null) {
            return false;
        }
        // Example: user "42" gives the v3 path coupons?user=42.
        String path = String.format("coupons?user=%s",
                tokenInfo.getUserId());
        URL url;
        try {
            url = buildVersionedUrl("v3", path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        HttpClient.get(RequestUtil.buildHeaders(true), callback, url, true);
        return true;
    }

    public static boolean fetchCouponHistory(long before, int n, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return false;
        }
        SessionInfo tokenInfo = AccountManager.getInstance().getToken();
        if (tokenInfo == null) {
            return false;
        }
        String uri = String.format("users/%s/history/coupons?before=%d&n=%d",
                tokenInfo.getUserId(),
                before,
                n);
        URL url;
        try {
            url = buildV2Url(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        HttpClient.get(RequestUtil.buildHeaders(true), callback, url, true);
        return true;
    }

    public static void fetchCouponHistoryByType(ActivityCallback callback, int couponsType) {
        if (!checkNetwork(callback)) {
            return;
        }
        SessionInfo tokenInfo = AccountManager.getInstance().getToken();
        if (tokenInfo == null) {
            // Unlike the other history fetches, a missing session is reported through
            // onSessionInfoNull. The callback is called directly, so it must not be null.
            callback.onSessionInfoNull();
            return;
        }
        // Example: user "42" and type 2 give users/42/history/coupons?couponType=2.
        String uri = String.format("users/%s/history/coupons?couponType=%d",
                tokenInfo.getUserId(),
                couponsType);
        List<HttpHeader> header = RequestUtil.buildHeaders(true);
        URL url;
        try {
            url = buildV2Url(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        HttpClient.get(header, callback, url, true);
    }

    public static void fetchProducts(@Nullable String entranceType, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        // Product listing uses plain headers, not the signed or token headers used elsewhere.
        List<HttpHeader> headers = RequestUtil.buildPlainHeaders(false);
        URL url;
        try {
            // The host comes from PayOrdersApi's server configuration, not from this class's
            // config.
            url = buildPayUrl(buildProductsPath(entranceType));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        HttpClient.get(headers, callback, url, true);
    }

    public static String buildProductsPath(@Nullable String entranceType) {
        // Example: entranceType "abc" gives products?channel=abc; null or empty gives products.
        return (!TextUtils.isEmpty(entranceType)) ?
                String.format("products?channel=%s", entranceType) : "products";
    }

    private static URL buildPayUrl(String path)
            throws MalformedURLException {
        String baseUrl = PayOrdersApi.buildBaseUrl(PayOrdersApi.getServerConfig(), "https", false);
        // The path is added straight onto the base string, with no separator inserted.
        return new URL(baseUrl + path);
    }

    /**
     * 更换手机号
     */
    public static void changePhoneNumber(String phoneNumber,
                                         String password,
                                         String verificationCodeOld,
                                         String verificationCodeNew,
                                         ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        String userId = AccountManager.getInstance().getUserId();
        // Without a stored user id the call ends with no callback.
        if (TextUtils.isEmpty(userId)) {
            //用户不存在
            return;
        }
        UserProfile profile = AccountManager.getInstance().getUserSession();
        // Stays empty when there is no profile, so the old number is sent as "".
        String oldPhoneNumber = "";
        if (profile != null) {
            oldPhoneNumber = profile.getPhoneNumber();
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            URL url = buildAppsApiUrl(String.format("users/%s/phoneNum?version=%s", userId, version));
            JSONObject jBody = new JSONObject();
            String nonce = RequestUtil.generateNonce();
            jBody.put("phoneNumber", phoneNumber);
            jBody.put("userId", userId);
            // The old phone number and old code are sent only when an old code is given; otherwise
            // both keys hold "".
            jBody.put("oldPhoneNumber", TextUtils.isEmpty(verificationCodeOld) ? "" : oldPhoneNumber);
            jBody.put("oldVerificationCode", TextUtils.isEmpty(verificationCodeOld) ? "" : verificationCodeOld);
            jBody.put("passwordSha1", TextUtils.isEmpty(password) ? "" : sha1Base64(password));
            jBody.put("verificationCode", verificationCodeNew);
            jBody.put("dalvolinId", "");
            byte[] body = jBody.toString().getBytes();
            // The nonce passed to the signed headers is generated even though no password field
            // here is salted with it.
            HttpClient.send(RequestUtil.buildSignedHeaders(nonce, true, true), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 兑换码
     *
     * @param cdKey       兑换码
     * @param certTokenId 用户的 Id
     * @param accessToken 用户的 token 信息
     */
    public static void redeemCdKey(String cdKey, String certTokenId, String accessToken, ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        // Any empty argument ends the call silently, before a URL is built.
        if (TextUtils.isEmpty(cdKey) || TextUtils.isEmpty(certTokenId) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            // Unlike the other version-tagged calls, this uses the /api/v2 path with
            // config.scheme, not /apis/v1 over https. The user id and the key go into the path
            // unencoded.
            URL url = buildV2Url(String.format("users/%s/cdkey/%s?version=%s", certTokenId, cdKey, version));
            JSONObject jBody = new JSONObject();
            jBody.put("userId", certTokenId);
            jBody.put("token", accessToken);
            byte[] body = jBody.toString().getBytes();
            String certToken = UserIdentifier.getAccelToken();
            List<HttpHeader> header = buildAuthHeaders(certToken, accessToken);
            HttpClient.send(header, callback, url, body, true);
        } catch (MalformedURLException | JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        }
    }

    /**
     * 绑定三方帐号
     */
    public static void bindThirdParty(boolean needBind,
                                      String thirdPartyUid,
                                      @Nullable String anotherUid,
                                      String userId,
                                      String type,
                                      ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        try {
            Context appContext = AppMain.getContext();
            String version = VersionHelper.getVersionName(appContext);
            version = version.equals("") ? "4.0.0" : version;
            // needBind selects bindThirdPart or unbindThirdPart; both share the same body and
            // headers.
            URL url = buildAppsApiUrl(String.format("users/%s/%s?version=%s",
                    userId,
                    needBind ? "bindThirdPart" : "unbindThirdPart",
                    version.equals("") ? "4.0.0" : version));
            JSONObject jBody = new JSONObject();
            jBody.put("uid", thirdPartyUid);
            // A null anotherUid leaves the key out, while an empty string is still sent.
            if (anotherUid != null) {
                jBody.put("anotherUid", anotherUid);
            }
            jBody.put("vendor", type);
            jBody.put("dalvolinId", "");
            byte[] body = jBody.toString().getBytes();
            HttpClient.send(RequestUtil.buildHeaders(true), callback, url, body, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static List<HttpHeader> buildAuthHeaders(String acelleratorToken,
                                                     String token) {
        // Two headers: a bearer Authorization built by PayOrdersApi.bearerAuth from the
        // accelerator token, and the raw access token under accessToken.
        List<HttpHeader> headers = new ArrayList<>(2);
        headers.add(new HttpHeader("Authorization", PayOrdersApi.bearerAuth(acelleratorToken)));
        headers.add(new HttpHeader("accessToken", token));
        return headers;
    }

    private static List<HttpHeader> buildAuthHeader(String acelleratorToken) {
        // Only the Authorization header, used by the account lookup and merge calls.
        List<HttpHeader> headers = new ArrayList<>(4);
        headers.add(new HttpHeader("Authorization", PayOrdersApi.bearerAuth(acelleratorToken)));
        return headers;
    }

    // Deregister account
    public static void deregisterUser(ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }

        URL url;
        try {
            // The user id is read from AccountManager at call time, and the request is sent with a
            // null body.
            url = buildAppsApiUrl(String.format("users/%s/deregistration",
                    AccountManager.getInstance().getUserId()));
            List<HttpHeader> headers = RequestUtil.buildHeaders(true);
            HttpClient.send(headers, callback, url, null, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        }
    }

    // 查询账号
    public static void fetchAccountReference(String userId, String vendor, String uidSecret,
                                             ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        // Headers are built before the URL, so getAccelToken is called even when the URL turns out
        // to be malformed.
        List<HttpHeader> headers = buildAuthHeader(UserIdentifier.getAccelToken());
        try {
            // Uses the v1 path on the configured server, with the user id in the path and the
            // secret and vendor as query parameters.
            URL url = buildVersionedUrl("v1", String.format(
                    "accounts/%1s/reference?service=accel&userIdSecret=%2s&appType=%3s",
                    userId, uidSecret, vendor));
            HttpClient.get(headers, callback, url, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        }
    }

    // 合并账号
    public static void consolidateAccounts(String userId, String vendor, String uidSecret,
                                           ActivityCallback callback) {
        if (!checkNetwork(callback)) {
            return;
        }
        URL url;
        List<HttpHeader> headers;
        try {
            // The body has one entry: {"subUserIds":[{"userIdSecret":secret,"appType":vendor}]},
            // which merges a single linked account into userId.
            url = buildVersionedUrl("v1", String.format("accounts/%s/consolidation", userId));
            headers = buildAuthHeader(UserIdentifier.getAccelToken());
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject subUseriJSONObject = new JSONObject();
            subUseriJSONObject.put("userIdSecret", uidSecret);
            subUseriJSONObject.put("appType", vendor);
            jsonArray.put(subUseriJSONObject);
            jsonObject.put("subUserIds", jsonArray);
            HttpClient.send(headers, callback, url, jsonObject.toString().getBytes(), true);
        } catch (MalformedURLException | JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onNetworkUnavailable();
            }
        }
    }
}
