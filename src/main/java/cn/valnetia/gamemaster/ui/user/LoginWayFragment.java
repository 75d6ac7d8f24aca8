/*
 * Shows the choose-login-way screen with two buttons and reports page and choice events. The
 * btn_login_huawei button attaches a LoginWayListener to the shared UserLoginManager before
 * starting that login, and onDestroyView removes the listener again. The btn_login_xunyou button
 * shows the account prompt and leaves a pending source in AccountGate. The next onCreateView
 * reports that source once as a label and then clears it.
 */
package cn.valnetia.gamemaster.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 登录，选择登录方式页
 */
public class LoginWayFragment extends BaseAccountFragment implements View.OnClickListener {

    /**
     * Created on the first Huawei login tap and kept while the view exists; null otherwise.
     */
    private LoginWayListener loginListener;

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_login_way);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_login_way, container, false);
        view.findViewById(R.id.btn_login_huawei).setOnClickListener(this);
        view.findViewById(R.id.btn_login_xunyou).setOnClickListener(this);
        // The page-in event is sent on every view creation, not once per fragment.
        StatReporter.reportEvent(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_CHOOSEWAY_IN);
        // Clearing the pending source after reporting it keeps the same source from being reported
        // again on a later view creation.
        if(AccountGate.getPendingSource() != null)
        {
            StatReporter.reportEventWithLabel(getActivity(),
                    StatReporter.StatEvent.PAGE_LOGIN_CHOOSEWAY_FROM, AccountGate.getPendingSource());
            AccountGate.setPendingSource(null);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener here stops the manager from holding it past the view. The field is
        // reset so that the next tap registers a new listener.
        UserLoginManager.instance.removeItem(loginListener);
        loginListener = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_login_huawei:
                // The listener is registered before the login starts, so it is already in the
                // manager's set when the login begins.
                registerLoginListener();
                UserLoginManager.instance.startHuaweiLogin(getActivity());
                StatReporter.reportEventWithLabel(getActivity().getApplicationContext(),
                        StatReporter.StatEvent.PAGE_LOGIN_WAY_CHOOSE_IN, "huawei");
                ConfigManager.getInstance().setLoginWay("thirdparty");
                break;
            case R.id.btn_login_xunyou:
                StatReporter.reportEventWithLabel(getActivity().getApplicationContext(),
                        StatReporter.StatEvent.PAGE_LOGIN_WAY_CHOOSE_IN, "xunyou");
                AccountGate.showAccountPromptForced(getActivity(), true);
                // Set after the prompt is shown; the next onCreateView of this page reads and
                // clears it.
                AccountGate.setPendingSource("chooseway_xunyou");
                break;
            default:
                break;
        }
    }

    /**
     * Within one view's lifetime, repeated taps add the listener to the manager only once.
     */
    private void registerLoginListener() {
        if (this.loginListener == null) {
            this.loginListener = new LoginWayListener(this);
            UserLoginManager.instance.addItem(this.loginListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    int getPageType() {
        return 11;
    }

    private static final class LoginWayListener implements UserLoginManager.LoginCallback {

        /**
         * A weak reference, so the manager's set holding this listener does not keep the fragment
         * from being garbage-collected.
         */
        private final WeakReference<LoginWayFragment> fragmentRef;

        private LoginWayListener(LoginWayFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }
}
