/*
 * Set-password variant of ResetPasswordFragment with its own title. For the verify-code step it
 * builds a SetPasswordStepFragment on the step-two layout and wires its views. It uses page type
 * 10.
 */
package cn.valnetia.gamemaster.ui.user;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 设置密码手机验证
 */
public class SetPasswordFragment extends ResetPasswordFragment {

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_text_set_password);
    }

    @Override
    protected void requestVerifyCode() {
        SetPasswordStepFragment addFragment = new SetPasswordStepFragment(stepTwoLayout, phoneAndPasswordView, this, new ResetResultCallback(getActivity()));
        addFragment.setupViews();
    }

    @Override
    int getPageType() {
        return 10;
    }
}
