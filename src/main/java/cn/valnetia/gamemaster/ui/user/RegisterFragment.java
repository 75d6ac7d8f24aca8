/*
 * Registration variant of the fast-entry form. requestLogin sends the phone, code and nickname to
 * AccountApi.register and keeps the phone's country code. On success it reports the result with
 * that code, marks the request succeeded, shows the task-finished dialog and reports a login
 * success labelled "register". Result codes 152 and 153 share the already-registered toast, and
 * any other code is shown by number.
 */
package cn.valnetia.gamemaster.ui.user;

import android.content.Context;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.guidedialog.RegisterGuideDialog;
import cn.valnetia.gamemaster.guidedialog.TaskFinishedDialog;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

import java.util.HashMap;

/**
 * 注册
 */
public class RegisterFragment extends UserFastEntryFragment {

    /**
     * Country code taken from the phone at the last requestLogin; it is sent with the success
     * statistics.
     */
    String phoneCode;



    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_register);
    }

    @Override
    protected String getButtonText() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_register);
    }


    @Override
    protected void onUiInitialized() {

    }

    @Override
    protected void requestLogin(String phoneNumber, String code, String nickName, final LoginRequestCallback callback) {
        phoneCode = LoginFormHolder.extractCountryCode(phoneNumber);

        AccountApi.register(phoneNumber, code, nickName, callback);
    }

    @Override
    protected void onUserAuthorized(LoginResponse loginResponse) {
        // Stops when detached, since every later step needs the activity.
        if (getActivity() == null) {
            return;
        }
        HashMap<String, String> statMap = new HashMap<>(3);
        statMap.put("register_result", "succeed");
        statMap.put("register_phonecode", phoneCode);
        StatReporter.reportEventWithMap(getActivity().getApplicationContext(), StatReporter.StatEvent.ACCOUNT_REGISTER_CLICK, statMap);

        requestState = RequestState.REQUEST_SUCCEEDED;
        TaskFinishedDialog.showTaskFinished(getActivity(), 5);
        // openRegisterPage only reports a login success with the label "register"; the status
        // argument does not change what it does.
        openRegisterPage(getActivity(), UserIdentifier.getUserStatus());
        showMessage(8);
        // The extra event is sent only when the account page was opened from the questionnaire
        // guide source.
        if (ActivityUserAccount.fragmentType == RegisterGuideDialog.GuideSource.FROM_QUESTIONNAIRE){
            StatReporter.reportEvent(getActivity().getApplicationContext(),StatReporter.StatEvent.SCORE_1234_GIFT_REGISTER_SUCCEED);
        }
    }

    @Override
    protected void onRequestFailed() {
        UiUtils.showToastRes(R.string.account_message_register_failed);
    }

    @Override
    protected void onResultCodeError(int code) {

        // Codes 152 and 153 share one toast; any other code is formatted into the message, so 160
        // shows "未知异常(160)".
        switch (code) {
            case 152:
            case 153:
                UiUtils.showToastRes(R.string.account_message_already_register);
                break;
            default:
                UiUtils.showToast(String.format("未知异常(%d)", code));
                break;
        }
    }

    static void openRegisterPage(Context context, int status) {
        LoginHelper.reportLoginSuccess(context, "register");
    }

    @Override
    int getPageType() {
        return 1;
    }

    @Override
    protected void releaseResources() {

    }

}
