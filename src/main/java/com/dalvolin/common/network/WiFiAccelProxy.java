/*
 * Builds the accelerator lazily on the first query and keeps it in a lock-guarded field. execute
 * detaches and disposes it, so the next query rebuilds it. The delegate is read or installed under
 * the lock but called outside it.
 */
package com.dalvolin.common.network;

import android.content.Context;
import android.util.Log;

import com.dalvolin.common.Logger;
import com.dalvolin.common.net.ConfigStore;

/**
 * {@link AccelProbe} 的实现类，其作用是延时初始化 {@link WiFiAccelImpl}
 */
public class WiFiAccelProxy implements AccelProbe {

    private final Context appContext;
    private final ConfigStore config;
    private AccelProbe delegate;
    /**
     * Set after the one rebuild for error 2007 and cleared by any successful query, so repeated
     * 2007 errors rebuild only once until a success.
     */
    private volatile boolean retryUsed;

    public WiFiAccelProxy(Context appContext, ConfigStore config) {
        super();
        this.appContext = appContext;
        this.config = config;
    }

    @Override
    public void execute() {
        AccelProbe oldDelegate;
        synchronized (this) {
            oldDelegate = this.delegate;
            this.delegate = null;
        }
        if (oldDelegate != null) {
            oldDelegate.execute();
            Log.d("DalvolinParallel", "WiFiAccelProxy impl disposed");
        }
    }

    @Override
    public int queryAccel(Context appContext) throws WiFiAccel.AccelException {
        AccelProbe retDelegate;
        synchronized (this) {
            retDelegate = this.delegate;
        }
        if (retDelegate == null) {
            // Built outside the lock; if another thread installed one meanwhile, this copy is
            // disposed and the installed one is used.
            retDelegate = createDelegate();
            synchronized (this) {
                if (this.delegate == null) {
                    this.delegate = retDelegate;
                }
                else {
                    retDelegate.execute();
                    retDelegate = this.delegate;
                }
            }
        }
        try {
            int result = retDelegate.queryAccel(appContext);
            retryUsed = false;
            return result;
        }
        catch (WiFiAccel.AccelException e) {
            switch (e.getErrorCode()) {
                case 2007:
                    // 连续出错时只释放重建一次
                    if (!retryUsed) {
                        retryUsed = true;
                        execute();
                    }
                    break;
                case 2009:
                    // 释放当前实现，下次重建
                    execute();
                    break;
            }
            // The error is always rethrown; a rebuild only affects the next query.
            throw e;
        }
    }

    private AccelProbe createDelegate() {
        AccelProbe result;
        try {
            result = new WiFiAccelImpl(appContext, config);
        }
        catch (WiFiAccel.AccelException e) {
            // A failed construction is stored as an AccelError with its code, so later queries
            // reuse it until execute clears it.
            result = new AccelError(e.getErrorCode());
        }
        Logger.logInfo("DalvolinParallel", String.format("Create '%s'", result.toString()));
        return result;
    }

}
