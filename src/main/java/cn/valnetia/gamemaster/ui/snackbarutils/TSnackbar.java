/*
 * Builds a top prompt bar in code and hands its lifetime to SnackbarManager. show() passes
 * managerCallback to the manager, and the manager's onShow and onDismiss calls are posted to the
 * main thread before the view is added, slid in, slid out or removed. After removal, onViewHidden
 * calls cancel so the manager can go on, and only then tells the Callback. The timeout is
 * restarted both when the slide-in starts and when it ends. An activity reference that is gone or
 * finishing cancels the bar before it appears.
 */
package cn.valnetia.gamemaster.ui.snackbarutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;

/**
 * 从父布局顶部滑入的提示条：左侧图标、文字、可选的右侧图标和关闭按钮。
 * 显示与排队由 {@link SnackbarManager} 管理，同一时间只显示一条。
 * <p>
 * 时长：-2 一直显示，-1 为 1500 ms，正数为毫秒数，其余为 2750 ms。
 */
public class TSnackbar {

    /** 关闭事件：滑动 */
    public static final int DISMISS_EVENT_SWIPE = 0;
    /** 关闭事件：点击关闭按钮 */
    public static final int DISMISS_EVENT_ACTION = 1;
    /** 关闭事件：超时 */
    public static final int DISMISS_EVENT_TIMEOUT = 2;
    /** 关闭事件：调用 dismiss() */
    public static final int DISMISS_EVENT_MANUAL = 3;
    /** 关闭事件：被新的提示替换 */
    public static final int DISMISS_EVENT_CONSECUTIVE = 4;

    /**
     * duration is stored and passed unchanged to SnackbarManager.show; this class does no timing
     * of its own.
     */
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    /**
     * Used for both the slide-in and the slide-out, so each takes 250 ms.
     */
    private static final long ANIMATION_DURATION_MS = 250L;

    /**
     * Only TYPE_MARGIN_TOP changes the layout here, with an 8 dp top margin; the other values are
     * only carried in the public type field for callers.
     */
    public enum SnackbarType {
        TYPE_LOGIN,
        TYPE_DOWNLOAD_ERROR,
        TYPE_DOWNLOAD_REMIND,
        TYPE_MARGIN_TOP
    }

    /**
     * 提示条的回调
     */
    public abstract static class Callback {
        /**
         * @param event 关闭原因，DISMISS_EVENT_*
         */
        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }

    public final SnackbarType type;

    /**
     * Manager callbacks are posted through this handler so that all view work runs on the main
     * thread, whatever thread the manager calls from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ViewGroup parent;
    private final Context context;
    private final LinearLayout view;
    private final ImageView iconView;
    private final TextView messageView;
    private final ImageView rightIconView;
    private final TextView closeButton;
    private final int duration;

    private Callback callback;
    private WeakReference<Activity> activityRef;
    private String iconUrl;
    private int iconRadiusDp;

    /**
     * The identity the manager knows this bar by; show, dismiss, isShown, cancel and
     * restartTimeout all pass this same object.
     */
    private final SnackbarManager.SnackbarCallback managerCallback = new SnackbarManager.SnackbarCallback() {
        @Override
        public void onShow() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showView();
                }
            });
        }

        @Override
        public void onDismiss(final int event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideView(event);
                }
            });
        }
    };

    /**
     * Builds the row left to right: icon, message, right icon, close button; the setters later
     * only resize, fill or reveal views already placed.
     */
    private TSnackbar(@NonNull ViewGroup parent, CharSequence text, int duration, SnackbarType type) {
        this.parent = parent;
        this.context = parent.getContext();
        this.duration = duration;
        this.type = type;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(12);
        view.setPadding(padding, dp(10), padding, dp(10));
        // ARGB color with alpha 0xE6 (230 of 255, about 90 percent opacity) over dark grey.
        view.setBackgroundColor(0xE6333333);
        // Clickable so touches on the bar are consumed and do not fall through to views beneath
        // it.
        view.setClickable(true);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        // 24 dp is the default icon size; setIcon replaces it, while setIconUrl keeps it.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconLp.rightMargin = dp(8);
        view.addView(iconView, iconLp);

        messageView = new TextView(context);
        messageView.setText(text);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Width 0 with weight 1 gives the message all space the icons and close button leave, so
        // long text wraps instead of pushing them off the bar.
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        rightIconView = new ImageView(context);
        rightIconView.setVisibility(View.GONE);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(dp(14), dp(14));
        rightLp.leftMargin = dp(8);
        view.addView(rightIconView, rightLp);

        closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeButton.setPadding(dp(8), 0, 0, 0);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the manager like dismiss(), with DISMISS_EVENT_ACTION as the reason
                // later handed to onDismissed.
                SnackbarManager.getInstance().dismiss(managerCallback, DISMISS_EVENT_ACTION);
            }
        });
        view.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    public static TSnackbar make(@NonNull ViewGroup parent, CharSequence text, int duration, SnackbarType type) {
        return new TSnackbar(parent, text, duration, type);
    }

    public TSnackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * 所属页面；显示时页面已不存在则不显示
     */
    public TSnackbar setActivityReference(WeakReference<? extends Activity> activityRef) {
        // Wraps the referent in a new WeakReference<Activity>; if the activity is already gone the
        // new reference is empty, and showView then cancels the bar.
        this.activityRef = activityRef == null ? null : new WeakReference<Activity>(activityRef.get());
        return this;
    }

    public TSnackbar setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
        return this;
    }

    /**
     * @param sizeDp 图标边长（dp）
     */
    public TSnackbar setIcon(@DrawableRes int resId, int sizeDp) {
        iconView.setImageResource(resId);
        // Reuses the params set in the constructor, so the 8 dp right margin stays; sizeDp 32 at
        // density 3.0 gives 96 px per side.
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        lp.width = dp(sizeDp);
        lp.height = dp(sizeDp);
        iconView.setLayoutParams(lp);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 图标从网络加载（显示时加载）
     */
    public TSnackbar setIconUrl(String url) {
        this.iconUrl = url;
        // A null or empty URL hides the icon, even one set by setIcon; a non-empty URL shows the
        // view now, and showView loads the picture into it.
        iconView.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * 网络图标的圆角（dp）
     */
    public TSnackbar setIconRadius(int radiusDp) {
        this.iconRadiusDp = radiusDp;
        return this;
    }

    /**
     * sizeDp is a float here, unlike setIcon; dp truncates, so 14.5 dp at density 2.0 gives 29 px.
     */
    public TSnackbar setRightIcon(@DrawableRes int resId, float sizeDp) {
        rightIconView.setImageResource(resId);
        ViewGroup.LayoutParams lp = rightIconView.getLayoutParams();
        lp.width = dp(sizeDp);
        lp.height = dp(sizeDp);
        rightIconView.setLayoutParams(lp);
        rightIconView.setVisibility(View.VISIBLE);
        return this;
    }

    public TSnackbar setMessageTextColor(int color) {
        messageView.setTextColor(color);
        return this;
    }

    public TSnackbar setText(CharSequence text) {
        messageView.setText(text);
        return this;
    }

    @NonNull
    public View getView() {
        return view;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only hands the request to the manager; the view is added later on the main thread, once the
     * manager calls onShow.
     */
    public void show() {
        SnackbarManager.getInstance().show(duration, managerCallback);
    }

    /**
     * Same path as the close button, with DISMISS_EVENT_MANUAL as the reason.
     */
    public void dismiss() {
        SnackbarManager.getInstance().dismiss(managerCallback, DISMISS_EVENT_MANUAL);
    }

    /**
     * 是否是当前显示中的提示
     */
    public boolean isShown() {
        // Asks the manager rather than the view, so the answer reflects the manager's current bar,
        // not what is visible on screen.
        return SnackbarManager.getInstance().isCurrent(managerCallback);
    }

    private void showView() {
        // Without an activity reference the bar always shows; with one, an activity that is
        // collected or finishing cancels the bar before any view is added.
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                SnackbarManager.getInstance().cancel(managerCallback);
                return;
            }
        }
        // Prevents adding the view twice if onShow arrives while it is still attached; index 0
        // makes it the parent's first child.
        if (view.getParent() == null) {
            parent.addView(view, 0, createLayoutParams());
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            // A positive radius rounds the loaded bitmap's corners by that many dp in pixels; zero
            // or less loads it unchanged.
            RequestOptions options = iconRadiusDp > 0
                    ? RequestOptions.bitmapTransform(new RoundedCorners(dp(iconRadiusDp)))
                    : new RequestOptions();
            try {
                Glide.with(context).load(iconUrl.trim()).apply(options).into(iconView);
            } catch (RuntimeException ignored) {
                // A failed load leaves the icon empty.
            }
        }
        // Posted to the view's queue so it runs after layout, when getHeight is the laid-out
        // height; starting one bar-height above makes it slide down into place.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setTranslationY(-view.getHeight());
                view.animate().translationY(0f).setDuration(ANIMATION_DURATION_MS)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Restarted once the 250 ms slide-in has ended, so the animation
                                // does not use up the display time.
                                SnackbarManager.getInstance().restartTimeout(managerCallback);
                            }
                        }).start();
            }
        });
        // The timeout starts now and is restarted once the slide-in ends.
        SnackbarManager.getInstance().restartTimeout(managerCallback);
        // onShown fires right after the slide-in is scheduled, not after it has finished.
        if (callback != null) {
            callback.onShown(this);
        }
    }

    private void hideView(final int event) {
        // A bar that is not attached, or not yet laid out, has nothing to animate, so it is
        // removed and reported at once.
        if (view.getParent() == null || view.getHeight() == 0) {
            onViewHidden(event);
            return;
        }
        // Slides up by its own height, the reverse of the slide-in, and is removed only when that
        // ends.
        view.animate().translationY(-view.getHeight()).setDuration(ANIMATION_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onViewHidden(event);
                    }
                }).start();
    }

    private void onViewHidden(int event) {
        // Reads the parent from the view rather than the field, so removal works for whichever
        // container holds the view.
        ViewGroup currentParent = (ViewGroup) view.getParent();
        if (currentParent != null) {
            currentParent.removeView(view);
        }
        // Lets the manager show a waiting snackbar.
        SnackbarManager.getInstance().cancel(managerCallback);
        // onDismissed fires only after the view is removed and the manager has been told to
        // cancel.
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        // Only TYPE_MARGIN_TOP gets an 8 dp gap below the parent's top edge.
        int topMargin = type == SnackbarType.TYPE_MARGIN_TOP ? dp(8) : 0;
        // A RelativeLayout needs ALIGN_PARENT_TOP to pin the bar to its top; other parents place
        // it by child order, which showView makes first.
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = topMargin;
            return lp;
        }
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        // A LinearLayout gets its own params type, built from the margin params so the top margin
        // carries over; any other parent gets plain margin params.
        if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(lp);
        }
        return lp;
    }

    /**
     * Converts dp to whole pixels by truncation, using the parent context's density; 10 dp at
     * density 2.75 is 27.5, stored as 27.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
