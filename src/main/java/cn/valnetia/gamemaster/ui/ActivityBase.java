/*
 * Base activity that keeps the most recently resumed screen in a weak static, builds a custom
 * action bar from a layout and handles that bar's back button. onCreate calls initTitleBar, which
 * prepares the bar for a custom view and calls initActionBarView; that inflates the layout through
 * inflateActionBarView and wires up the back button and title. The back button runs handleBack,
 * which may open the home screen before prepareExit and finish. onResume and onPause pair the
 * calls into ActivityHooks, and permission results go on to PermissionManager.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.security.ActivityHooks;

/**
 * 所有界面的基类
 * <p>
 * Keeps the last resumed activity for code that has no activity at hand, puts a custom view into
 * the support action bar and handles the back button of that bar.
 */
public class ActivityBase extends AppCompatActivity {

    /**
     * Where the back button of the title bar leads when the main screen is not running.
     */
    public enum BackTarget {
        /**
         * handleBack passes 3 to ActivityMain.jumpToHome for MAIN and 5 for USER_CENTER.
         */
        MAIN,
        USER_CENTER
    }

    /**
     * Weak, so a finished activity is not kept alive by this static.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    /**
     * The title text of the custom action bar, null when the bar has none.
     */
    protected TextView titleView;

    /**
     * Bound to the back button of the title bar.
     */
    protected final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
        }
    };

    /**
     * May return a paused activity, since onPause does not clear it, and null once the top one is
     * destroyed or collected.
     */
    public static Activity getTopActivity() {
        return topActivity.get();
    }

    public static Activity getCurrentActivity() {
        return getTopActivity();
    }

    /**
     * Replaces the reference rather than clearing it; passing null stores an empty reference.
     */
    public static void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    /**
     * The top activity, or the application context when there is none.
     */
    public static Context getCurrentContext() {
        Activity activity = getTopActivity();
        if (activity != null) {
            return activity;
        }
        return AppMain.getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the action bar is already set up when a subclass's
        // onCreate body continues.
        initTitleBar();
    }

    /**
     * Puts the view from initActionBarView into the support action bar. A theme without an action
     * bar leaves nothing to do.
     */
    protected void initTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Hides the default home icon and title so only the custom view shows.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        View view = initActionBarView();
        if (view != null) {
            // The parent is read after setCustomView has attached the view; a Toolbar parent gets
            // zero content insets so the custom bar spans the full width.
            ViewParent parent = view.getParent();
            if (parent instanceof Toolbar) {
                ((Toolbar) parent).setContentInsetsAbsolute(0, 0);
            }
        }
    }

    /**
     * Layout of the custom action bar.
     */
    @LayoutRes
    protected int getActionBarLayout() {
        // Subclasses override this to use another layout, or return 0 for none.
        return R.layout.action_bar_default;
    }

    /**
     * Inflates getActionBarLayout into the action bar, binds its back button and title.
     *
     * @return the action bar view, null without an action bar
     */
    protected View initActionBarView() {
        View view = inflateActionBarView();
        if (view != null) {
            View back = view.findViewById(R.id.action_bar_back);
            // instanceof also rejects null, so a layout without these ids is accepted and leaves
            // titleView null.
            if (back instanceof ImageView) {
                setupBackButton((ImageView) back, backClickListener);
            }
            View title = view.findViewById(R.id.action_bar_title);
            if (title instanceof TextView) {
                titleView = (TextView) title;
                // Starts with the activity title; onTitleChanged keeps it in step with later
                // setTitle calls.
                titleView.setText(getTitle());
            }
        }
        return view;
    }

    /**
     * Inflates getActionBarLayout and sets it as the custom view of the support action bar.
     *
     * @return the inflated view, null when there is no action bar or no layout
     */
    protected View inflateActionBarView() {
        ActionBar actionBar = getSupportActionBar();
        int layout = getActionBarLayout();
        // A layout of 0 is how a subclass opts out of the custom bar.
        if (actionBar == null || layout == 0) {
            return null;
        }
        // Inflated with the bar's themed context so it picks up the action bar theme; the null
        // root leaves the layout params to setCustomView.
        View view = LayoutInflater.from(actionBar.getThemedContext()).inflate(layout, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        return view;
    }

    protected void setupBackButton(ImageView backButton, View.OnClickListener listener) {
        if (backButton != null) {
            backButton.setOnClickListener(listener);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Page to open when this screen is left and the main screen is not running; null stays put.
     */
    protected BackTarget getBackTarget() {
        return null;
    }

    /**
     * Back button of the title bar: opens the back target if the main screen is gone, then
     * finishes.
     */
    protected void handleBack() {
        BackTarget target = getBackTarget();
        // Opens home only when a target is set and ActivityMain.activityCreated is false; the
        // third argument is always 1 here.
        if (target != null && !ActivityMain.activityCreated) {
            ActivityMain.jumpToHome(this, target == BackTarget.USER_CENTER ? 5 : 3, 1, null);
        }
        // The keyboard is hidden before finish, while the focused view still has a window token.
        prepareExit();
        finish();
    }

    /**
     * Called before the screen is left: hides the soft keyboard of the focused view.
     */
    protected void prepareExit() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected boolean isLoggedIn() {
        return AccountManager.isLoggedIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the most recently shown screen wins.
        setTopActivity(this);
        ActivityHooks.prepareActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with prepareActivity in onResume.
        ActivityHooks.finishActivity(this);
    }

    /**
     * PermissionManager's requests are answered here, on whichever screen asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result reaches PermissionManager whatever its request code, since only the
        // permissions and grant results are passed on.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when this activity is still the top one, so destroying a background screen
        // does not erase a newer one.
        if (getTopActivity() == this) {
            setTopActivity(null);
        }
        super.onDestroy();
    }
}
