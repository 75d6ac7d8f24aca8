/*
 * Turns the reset-password page into a modify-password page. The first step hides the
 * verification-code row and asks for the old password, which is the only input validated. The next
 * step is handled by a ModifyPasswordAction bound to this fragment and to a ResetResultCallback.
 */
package cn.valnetia.gamemaster.ui.user;

import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ModifyPasswordFragment extends ResetPasswordFragment {

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_text_modify_password);
    }

    @Override
    protected void hidePhoneError() {
        phoneAndPasswordView.setVerifyCodeVisible(View.GONE);
        phoneAndPasswordView.setPasswordHint(UiUtils.getStringRes(getActivity(),
                R.string.account_text_input_old_password));
    }

    @Override
    protected boolean validateInput() {
        // 验证老密码
        return phoneAndPasswordView.isPasswordValid();
    }

    @Override
    protected void requestVerifyCode() {
        // A new action is built and set up each time this step is requested.
        new ModifyPasswordAction(stepTwoLayout, phoneAndPasswordView, ModifyPasswordFragment.this,
                new ResetPasswordFragment.ResetResultCallback(getActivity())).setupViews();
    }

    @Override
    int getPageType() {
        return 5;
    }

}
