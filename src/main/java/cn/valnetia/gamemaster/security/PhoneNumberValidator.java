/*
 * Checks a phone number given as a country-code string and a national-number string, and validates
 * only country code 86 through libphonenumber.
 */
package cn.valnetia.gamemaster.security;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberValidator {

    public static boolean isValidPhoneNumber(@Nullable String countryCodeStr, @Nullable String phoneNumberStr) {
        if (TextUtils.isEmpty(phoneNumberStr)) {
            return false;
        }
        int countryCode;
        long nationalNumber;
        try {
            // A missing country code defaults to 86. If either string does not parse as a number,
            // for example "12a", the result is false. Long.parseLong drops any leading zeros of
            // the national number.
            countryCode = TextUtils.isEmpty(countryCodeStr) ? 86 : Integer.parseInt(countryCodeStr);
            nationalNumber = Long.parseLong(phoneNumberStr);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (countryCode == 86) { // 中国的手机号码使用 libphonenumber 校验
            Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
            pn.setCountryCode(countryCode);
            pn.setNationalNumber(nationalNumber);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            return phoneUtil.isValidNumber(pn);
        } else { // 只要不是国内，都认为有效
            return true;
        }
    }
}
