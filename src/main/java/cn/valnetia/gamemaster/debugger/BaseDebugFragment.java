/*
 * Base for debug-screen pages: onCreateView inflates the subclass's layout and hands the root to
 * setupViews before returning it. Helpers let a page leave the app, build a titled confirmation
 * dialog, announce a stored setting and open a test page through its host activity.
 */
package cn.valnetia.gamemaster.debugger;

import android.app.AlertDialog;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * A page of the debug screen: inflates its layout and lets the subclass bind the views.
 */
public abstract class BaseDebugFragment extends Fragment {

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Binds the views of the inflated layout.
     */
    protected abstract void setupViews(View rootView);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Leaves the app; cleanData also wipes its settings and files.
     */
    protected void exitApp(boolean cleanData) {
        AppMain.exitApp(cleanData);
    }

    protected AlertDialog.Builder buildConfirmDialog(String title, String message) {
        // Returns the builder without showing it so the caller can add buttons; the fragment must
        // be attached so getActivity gives a context.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
    }

    /**
     * A debug setting was stored; restart leaves the app so the next start uses it.
     */
    protected void onSettingApplied(boolean restart) {
        UiUtils.showToastRes(R.string.debugger_toast_setting_applied);
        if (restart) {
            exitApp(false);
        }
    }

    /**
     * Opens a test page of the debug screen: 1 the accel-result notice, 2 the ping console.
     */
    protected void runTest(int test) {
        Activity activity = getActivity();
        // Hosts other than ActivityDebugMain ignore the request, as does a detached fragment whose
        // getActivity is null.
        if (activity instanceof ActivityDebugMain) {
            ((ActivityDebugMain) activity).showTestPage(test);
        }
    }
}
