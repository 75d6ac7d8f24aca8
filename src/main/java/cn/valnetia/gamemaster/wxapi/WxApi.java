/*
 * Builds one WeChat SDK client for the whole process and gives callback activities a way to route
 * incoming intents to it. The first successful get reads the AppID, creates and registers the
 * client, and caches the wrapper in a static field. Later calls return that same wrapper whatever
 * context they pass. handleIntent is only reachable through a wrapper obtained from get.
 */
package cn.valnetia.gamemaster.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信 SDK（IWXAPI）的单例封装。AppID 来自清单中 application 的 meta-data "weixin_app_id"。
 */
public class WxApi {

    private static final String META_APP_ID = "weixin_app_id";

    private static WxApi instance;

    private final IWXAPI api;

    private WxApi(IWXAPI api) {
        this.api = api;
    }

    /**
     * Creates the API on first use and registers the app with WeChat.
     *
     * @throws WxApiException when no AppID is configured
     */
    public static synchronized WxApi get(Context context) throws WxApiException {
        if (instance == null) {
            // The application context is used so the static instance does not depend on the
            // lifetime of the caller's activity or service.
            Context appContext = context.getApplicationContext();
            String appId = readAppId(appContext);
            if (TextUtils.isEmpty(appId)) {
                // Nothing is cached on this path, so every later get reads the metadata again and
                // throws again until an AppID is present.
                throw new WxApiException("WeChat app id not configured");
            }
            IWXAPI api = WXAPIFactory.createWXAPI(appContext, appId, true);
            api.registerApp(appId);
            instance = new WxApi(api);
        }
        return instance;
    }

    private static String readAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getString gives null when the key is missing or its value was not stored as a
            // string; get then throws WxApiException.
            return metaData == null ? null : metaData.getString(META_APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Passes a callback intent from WeChat to the handler.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }
}
