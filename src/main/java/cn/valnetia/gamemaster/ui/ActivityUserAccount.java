/*
 * Hosts every account screen (login, registration, password and phone flows) as a fragment in one
 * container, chosen by an integer type. The static launch methods either swap the fragment inside
 * an already open instance or start the activity with the type as an intent extra. onPostCreate
 * reads that extra to build the first fragment. Static state links runs together: returnToMain is
 * set whenever a fragment is shown and read later by routeAfterLogin, and guiderRef lets a flow
 * begun from ActivityGuider finish that screen. Back handling reports statistics, special-cases
 * RegisterBindFragment and keeps currentFragment in step with the fragment back stack.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.guidedialog.RegisterGuideDialog.GuideSource;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.BaseAccountFragment;
import cn.valnetia.gamemaster.ui.user.BindPhoneFragment;
import cn.valnetia.gamemaster.ui.user.ChangePhoneFragment;
import cn.valnetia.gamemaster.ui.user.FragmentRegistry;
import cn.valnetia.gamemaster.ui.user.LoginFragment;
import cn.valnetia.gamemaster.ui.user.LoginFragment2;
import cn.valnetia.gamemaster.ui.user.LoginWayFragment;
import cn.valnetia.gamemaster.ui.user.ModifyPasswordFragment;
import cn.valnetia.gamemaster.ui.user.PasswordLoginFragment;
import cn.valnetia.gamemaster.ui.user.RegisterBindFragment;
import cn.valnetia.gamemaster.ui.user.RegisterFragment;
import cn.valnetia.gamemaster.ui.user.ResetPasswordFragment;
import cn.valnetia.gamemaster.ui.user.SetPasswordFragment;
import cn.valnetia.gamemaster.ui.user.VerifyCodeFragment;

import java.lang.ref.WeakReference;

/**
 *
 * 账户管理的载体Activity. 所有fragment都在该Activity中展现. 页面内容由启动时传入的fragment类型决定.
 */

public class ActivityUserAccount extends ActivityBase {
    /**
     * Intent extra key holding the int fragment type; createFragment lists the values it
     * understands.
     */
    public static final String KEY_FRAGMENT_TYPE = "cn.valnetia.gamemaster.ui.user.fragment_type";
    /**
     * Source passed to the last startWithFragmentType call; being static, it is shared by all
     * instances and is not reset in this class.
     */
    public static GuideSource fragmentType;
    /**
     * Fragment most recently shown or found in the container. It is null until the first
     * showFragment or restore, and is read by the back, title-bar and activity-result paths.
     */
    private BaseAccountFragment currentFragment;
    /**
     * Weak, so a guider screen that launched this flow can be finished later without the static
     * field keeping it alive.
     */
    private static WeakReference<Activity> guiderRef = null;
    /**
     * True when the last showFragment ran while logged out; routeAfterLogin uses it to choose
     * between opening ActivityMain and just finishing.
     */
    private static boolean returnToMain = false;

    public BaseAccountFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_login;
    }

    public static void start(Activity activity) {
        startWithFragmentType(activity, GuideSource.OTHER);
    }

    /**
     * The local int shadows the static GuideSource field of the same name, which is why the
     * assignment below is qualified with the class name.
     */
    public static void startWithFragmentType(Activity activity, GuideSource type) {
        // 11: 选择登录方式页, 2: 登录首页
        int fragmentType = UiUtils.isFeatureOneOn() ? 11 : 2;
        ActivityUserAccount.fragmentType = type;
        launchFragment(activity, fragmentType);
    }

    /**
     * Replaces the fragment with no back-stack entry and no request code.
     */
    public static void launchFragment(Activity context, int fragmentType) {
        launchFragmentStacked(context, fragmentType, false);
    }

    public static void launchFragmentStacked(Activity context, int fragmentType, boolean addToBackStack) {
        launchFragmentForResult(context, fragmentType, addToBackStack, -1);
    }

    /**
     * A requestCode of -1 means a plain startActivity. addToBackStack matters only when the caller
     * is already this activity; requestCode is ignored in that case and in the null-context case.
     */
    public static void launchFragmentForResult(Activity context, int fragmentType, boolean addToBackStack, int requestCode) {
        if (null == context) { //如果启动环境是Application context, 作为特殊情况分支处理
            launchFromAppContext(fragmentType);
            return;
        }

        if (context instanceof ActivityUserAccount) {   //如果只是fragment改变, 不必真正启动该Activity
            ((ActivityUserAccount) context).showFragment(fragmentType, addToBackStack);
        } else {
            // Only a launch from ActivityGuider records the guider; other callers leave any
            // earlier reference in place.
            if (context instanceof ActivityGuider) {    //向导页启动, 后面会用到该Activity
                guiderRef =
                        new WeakReference<>(context);
            }
            Intent intent = new Intent(context, ActivityUserAccount.class);
            intent.putExtra(KEY_FRAGMENT_TYPE, fragmentType);
            if (requestCode == -1) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for
     * startActivity to work from it.
     */
    private static void launchFromAppContext(int fragmentType) {
        Context context = AppMain.getContext();
        Intent intent = new Intent(context, ActivityUserAccount.class);
        intent.putExtra(KEY_FRAGMENT_TYPE, fragmentType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the first fragment is added later in onPostCreate.
        setContentView(R.layout.activity_user_account);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate has set the layout. A missing extra gives -1, which has no
        // fragment and throws. On recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            showFragmentFromIntent(getIntent().getIntExtra(KEY_FRAGMENT_TYPE, -1));
        } else {
            currentFragment = (BaseAccountFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments of any other type get no refresh listener.
        if (!(fragment instanceof BaseAccountFragment)) {
            return;
        }
        final BaseAccountFragment target = (BaseAccountFragment) fragment;

        // Each fragment, also one restored on recreation, can ask for the title bar to be
        // refreshed. The listener re-reads the title and the password link from that fragment.
        target.setRefreshListener(new BaseAccountFragment.RefreshListener() {
            @Override
            public void onRefresh() {
                setTitle(target.getTitle());
                setupPasswordLink(target);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because guiderRef is static, destroying any instance drops the guider reference until
        // another launch from ActivityGuider sets it again.
        clearGuiderRef();
    }

    private void showFragmentFromIntent(int fragmentType) {
        showFragment(fragmentType, false);
    }

    /**
     * FragmentRegistry is consulted first, and createFragment only when the registry has nothing
     * for the type. A type neither of them knows, such as 12 or -1, throws.
     */
    private void showFragment(int fragmentType, boolean addToBackStack) {

        BaseAccountFragment fragment = FragmentRegistry.getFragment(fragmentType);

        // Computed before createFragment so that type 9, which clears the flag there, wins. For
        // example, showing type 9 while logged out sets true here and false in createFragment. If
        // the registry supplies the type 9 fragment, that reset does not happen.
        returnToMain = !isLoggedIn();
        if (fragment == null) {
            fragment = createFragment(fragmentType);
        }

        if (fragment == null) {
            throw new RuntimeException("fragment not find");
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the swap run even after state has been saved, though the
        // change may then be lost on recreation. The commit is asynchronous, so currentFragment is
        // set before the fragment is actually attached.
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;

    }

    /**
     * 设置登录页面"密码"按钮
     *
     * @param fragment 登录页面
     * @return 标题栏视图
     */
    public View setupPasswordLink(BaseAccountFragment fragment) {
        // Calls the base version directly, because this class's own initActionBarView override
        // would route straight back into this method.
        View headerView = super.initActionBarView();
        TextView passwordLogin = (TextView) findViewById(R.id.text_password_login);
        /*显示原逻辑为登录首页*/
        if (fragment instanceof LoginFragment2) {
            // The password link is visible only when isFeatureTwoOn. Its click pushes type 13,
            // PasswordLoginFragment, onto the back stack, so back returns to this login page.
            UiUtils.setVisibilityIfChanged(passwordLogin, UiUtils.isFeatureTwoOn() ? View.VISIBLE : View.GONE);
            passwordLogin.setText(R.string.button_password_login);
            passwordLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatReporter.reportEventWithLabel(ActivityUserAccount.this, StatReporter.StatEvent.PAGE_LOGIN_MESSAGE_CLICK, "password");

                    StatReporter.reportEventWithKeyValue(ActivityUserAccount.this ,
                            StatReporter.StatEvent.PAGE_LOGIN_IN , "login_method" , "password");
                    showFragment(13, true);
                }
            });
            updateTitleBar(true);
        } else {
            // Only LoginFragment2 and LoginWayFragment update the title bar. Any other fragment,
            // or null before the first one is shown, leaves the title text and icon unchanged and
            // only hides the link.
            if (fragment instanceof LoginWayFragment) {
                updateTitleBar(false);
            }
            UiUtils.setVisibilityIfChanged(passwordLogin, View.GONE);
        }
        return headerView;
    }

    /**
     * With isFeatureOneOn, skippable shows the exchange icon and empty text. Otherwise a first
     * launch shows no icon and the skip text, and a later launch shows the close icon and empty
     * text. Without that feature, skippable is ignored: a first launch gives the skip text with no
     * icon, and a later launch gives the close icon.
     */
    private void updateTitleBar(boolean skippable) {
        TextView tvTitle = (TextView) findViewById(R.id.text_title);
        Resources res = getResources();
        Drawable drawable = null;
        if (UiUtils.isFeatureOneOn()) {
            if (!AccountGate.firstLaunch || skippable) {
                if (skippable) {
                    drawable = res.getDrawable(R.drawable.exchange_grey_icon_left);
                } else {
                    drawable = res.getDrawable(R.drawable.gray_close_icon);
                }
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are first set to
            // its minimum size; a null drawable removes the left icon.
            if (null != drawable) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            tvTitle.setCompoundDrawables(drawable, null, null, null);
            tvTitle.setText(AccountGate.firstLaunch && !skippable ? res.getString(R.string.string_skip) : "");
        } else {
            if (!AccountGate.firstLaunch) {
                drawable = res.getDrawable(R.drawable.gray_close_icon);
            }
            if (null != drawable) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            tvTitle.setCompoundDrawables(drawable, null, null, null);
            tvTitle.setText(AccountGate.firstLaunch ? res.getString(R.string.string_skip) : "");
        }
        tvTitle.setTextColor(res.getColor(R.color.color_ADB1C3));
    }

    @Override
    protected View initActionBarView() {
        // currentFragment is null on a call made before any fragment is shown, and
        // setupPasswordLink treats that as a non-login page.
        return setupPasswordLink(currentFragment);
    }

    @Override
    protected void handleBack() {
        if (handleCaseFragmentBack()) {     //无需返回后的特殊处理，单独处理
            return;
        }
        // Only reportLoginReturn runs on this path; the hardware back key also gets
        // reportReturnClick in onKeyDown.
        reportLoginReturn();
        if (currentFragment instanceof VerifyCodeFragment) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_CODEINPUT_CLICK, "back");
        }
        if (currentFragment instanceof LoginFragment2) {
            // For LoginFragment2 the label is back when isFeatureOneOn is on; otherwise it is skip
            // on first launch and close after that.
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CLICK,
                    UiUtils.isFeatureOneOn() ? "back" : AccountGate.firstLaunch ? "skip" : "close");
        }
        if (currentFragment instanceof LoginWayFragment) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_CHOOSEWAY_CLICK,
                    AccountGate.firstLaunch ? "skip" : "close");
        }
        FragmentManager fm = getFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // With no back-stack entry, the base class leaves the screen. Otherwise the pop runs
        // immediately, so the container already holds the previous fragment when currentFragment
        // is re-read.
        if (backStackCount == 0) {
            super.handleBack();
        } else {
            fm.popBackStackImmediate();
            currentFragment = (BaseAccountFragment) fm.findFragmentById(R.id.fragment_container);

        }
    }

    private void reportReturnClick() {
        if (currentFragment instanceof LoginFragment2) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CLICK, "return");
        } else if (currentFragment instanceof LoginWayFragment) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_CHOOSEWAY_CLICK, "return");
        }
    }

    private void reportLoginReturn() {
        if (currentFragment instanceof LoginFragment2) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_MESSAGE_CLICK, "return");
        } else if (currentFragment instanceof PasswordLoginFragment) {
            StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_LOGIN_PASSWORD_CLICK, "return");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The return events are reported before super.onKeyDown, which can go on into the back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            reportReturnClick();
            reportLoginReturn();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps each type to a new fragment. 12 and any value outside 1 to 14 give null, which
     * showFragment turns into an exception.
     */
    private BaseAccountFragment createFragment(int fragmentType) {
        BaseAccountFragment fragment = null;
        switch (fragmentType) {
            case 1:
                fragment = new RegisterFragment();
                break;
            case 2:
                fragment = new LoginFragment2();
                break;
            case 3:
                fragment = new ResetPasswordFragment();
                break;
            case 4:
                // The static bindFlag on BindPhoneFragment is reset before each new instance is
                // created.
                BindPhoneFragment.bindFlag = false;
                fragment = new BindPhoneFragment();
                break;
            case 5:
                fragment = new ModifyPasswordFragment();
                break;
            case 6:
                fragment = new ChangePhoneFragment();
                break;
            case 7:
                fragment = new LoginFragment();
                break;
            case 8:
                fragment = createUserFragment(RegisterBindFragment.AccountAction.REGISTER);
                break;
            case 9:
                // Clears the flag that showFragment just set, so after binding routeAfterLogin
                // finishes this activity instead of opening ActivityMain.
                returnToMain = false;
                fragment = createUserFragment(RegisterBindFragment.AccountAction.BIND_PHONE);
                break;
            case 10:
                fragment = new SetPasswordFragment();
                break;
            case 11:
                fragment = new LoginWayFragment();
                break;
            case 13:
                fragment = new PasswordLoginFragment();
                break;
            case 14:
                fragment = new VerifyCodeFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    private RegisterBindFragment createUserFragment(RegisterBindFragment.AccountAction mode) {
        RegisterBindFragment fragment = new RegisterBindFragment();
        fragment.setMode(mode);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the current fragment; if no fragment has been shown yet, they
        // stop here.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected BackTarget getBackTarget() {
        return BackTarget.USER_CENTER;
    }

    @Override
    public void onBackPressed() {
        if (handleCaseFragmentBack()) {     //无需返回后的特殊处理，单独处理
            return;
        }
        // The base back handling may pop a back-stack entry, so the container is re-read
        // afterwards to keep currentFragment current.
        super.onBackPressed();
        FragmentManager fm = getFragmentManager();
        currentFragment = (BaseAccountFragment) fm.findFragmentById(R.id.fragment_container);
    }

    /**
     * Leaving a RegisterBindFragment always finishes this activity, and while still logged out it
     * also finishes the guider and opens ActivityMain. Returning true tells both back paths to
     * skip their normal handling.
     */
    boolean handleCaseFragmentBack() {
        if (currentFragment instanceof RegisterBindFragment) {
            if (!isLoggedIn()) {
                finishGuiderActivity();
                UiUtils.startActivity(this, ActivityMain.class);
            }
            finish();
            return true;
        }
        return false;
    }

    public static void finishGuiderActivity() {
        Activity guider = null;
        // The guider is finished only if a reference exists, has not been cleared and the activity
        // is not already finishing.
        if (guiderRef != null && (guider = guiderRef.get()) != null && !guider.isFinishing()) {
            guider.finish();
        }
    }

    private void clearGuiderRef() {
        if (guiderRef != null) {
            guiderRef.clear();
            guiderRef = null;
        }
    }

    /**
     * Example: opening the login page while logged out sets returnToMain, so after login
     * ActivityMain is started, and the guider is finished when this is called from the account
     * activity. previous itself is not finished in that branch. Otherwise only an
     * ActivityUserAccount caller is finished, and any other activity is left alone.
     */
    public static void routeAfterLogin(Activity previous) {
        // Nothing is done once the calling activity is gone.
        if (UiUtils.isActivityGone(previous)) {
            return;
        }
        if (returnToMain) {
            if (previous instanceof ActivityUserAccount) {
                finishGuiderActivity();
            }
            UiUtils.startActivity(previous, ActivityMain.class);
        } else if (previous instanceof ActivityUserAccount) {
            previous.finish();
        }
    }

}
