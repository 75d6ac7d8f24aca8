/*
 * Checks the verification code and phone number typed at login. On failure each check shows a
 * toast from a string resource and returns false, so the caller only needs to branch on the
 * boolean.
 */
package cn.valnetia.gamemaster.app;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.security.PhoneNumberValidator;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 登陆时对输入参数的合法性进行检验的工具
 */
public class LoginInputValidator {

    /**
     * 校验验证码的合法性
     *
     * @param verifyCode 要验证的验证码
     * @return 是否合法
     */
    public static boolean isValidVerifyCode(@NonNull String verifyCode) {
        // 验证码是4位数字
        boolean digitOnly = true;
        // The code must be exactly 4 ASCII digits: "123" fails on length, and "12a4" fails when
        // the loop reaches index 2.
        if (verifyCode.length() == 4) {
            for (int i = 0; i < verifyCode.length(); ++i) {
                char c = verifyCode.charAt(i);
                if (c < '0' || c > '9') {
                    digitOnly = false;
                    break;
                }
            }
        } else {
            digitOnly = false;
        }
        if (!digitOnly) {
            UiUtils.showToast(UiUtils.getStringRes(null, R.string.login_invalid_verify_code_len));
            return false;
        }
        return true;
    }

    /**
     * 校验手机号的合法性
     *
     * @param text 要验证的手机号字串，请不要包含空格；可用减号分隔国家代码与号码
     * @return 是否合法
     */
    public static boolean isValidPhoneNumber(@NonNull String text) {
        if (TextUtils.isEmpty(text)) {
            UiUtils.showToast(UiUtils.getStringRes(null, R.string.login_invalid_phone_number_empty));
            return false;
        }
        String cc;
        String pn;
        // "852-91234567" gives country code "852" and number "91234567". With more than one dash
        // only the first two parts are used. Text with no dash is checked as a number with country
        // code "86".
        final String[] strings = text.split("-");
        if (strings.length > 1) {
            cc = strings[0];
            pn = strings[1];
        } else {
            cc = "86";
            pn = text;
        }
        // The actual number rules are left to PhoneNumberValidator; this method only splits the
        // input and reports the outcome.
        if (PhoneNumberValidator.isValidPhoneNumber(cc, pn)) {
            return true;
        }
        UiUtils.showToast(UiUtils.getStringRes(null, R.string.login_invalid_phone_number));
        return false;
    }
}
