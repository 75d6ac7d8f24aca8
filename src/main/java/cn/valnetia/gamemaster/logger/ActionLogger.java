package cn.valnetia.gamemaster.logger;

import android.support.annotation.Nullable;

/**
 * 记录用户行为的上下文，如本次使用的登录方式
 */
public class ActionLogger {

    private static final ActionLogger instance = new ActionLogger();

    @Nullable
    private volatile String loginMethod;

    public static ActionLogger getInstance() {
        return instance;
    }

    /**
     * 记录登录方式，如 "oneclick"
     */
    public void setLoginMethod(@Nullable String method) {
        this.loginMethod = method;
    }

    @Nullable
    public String getLoginMethod() {
        return loginMethod;
    }
}
