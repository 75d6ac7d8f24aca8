package com.dalvolin.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 辅助跨线程用的弱引用Handler基类
 * <p>
 * 注意：
 * <ul>
 * <li>{@link #onMessage(Object, Message)} 将在构造 WeakHandler 时所在的线程中被调用</li>
 * <li>不应在 {@link #onMessage(Object, Message)} 中有过多的逻辑</li>
 * </ul>
 * </p>
 *
 * @param <T> 委托对象的类型
 */
public abstract class WeakHandler<T> extends Handler {
    /**
     * The target is held weakly, so queued messages do not keep it reachable.
     */
    private final WeakReference<T> ref;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so build this on a
     * thread that has one.
     */
    public WeakHandler(T target) {
        ref = new WeakReference<>(target);
    }

    /**
     * 消息回调。
     *
     * @param target 委托对象。注意不可能为 null，因为 null 时调用本方法会被跳过
     * @param msg    消息
     */
    protected abstract void onMessage(T target, Message msg);

    @SuppressWarnings("unused")
    @Override
    public final void handleMessage(Message msg) {
        // Once the target is collected, messages are dropped silently.
        final T target = ref.get();
        if (target != null) {
            onMessage(target, msg);
        }
    }
}
