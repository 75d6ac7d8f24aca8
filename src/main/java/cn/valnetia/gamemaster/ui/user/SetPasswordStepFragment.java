/*
 * Step-two controller for setting a password. It reuses VerifyCodeController's submit flow and
 * only writes the step text into text_set_password. That runs first in setupViews, whose
 * instanceof check also switches the result title to the set-password string.
 */
package cn.valnetia.gamemaster.ui.user;

import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

class SetPasswordStepFragment extends VerifyCodeController {

    SetPasswordStepFragment(View layout, LoginFormHolder verifyCodeInput, ResetPasswordFragment host, BaseAccountFragment.AccountResultCallback enterCallback) {
        super(layout, verifyCodeInput, host, enterCallback);
    }

    @Override
    protected void setupExtraViews() {
        String ss = host.getActivity().getResources().getString(R.string.view_set_password_second_step);
        TextView len = (TextView) rootView.findViewById(R.id.text_set_password);
        len.setText(ss);
    }
}
