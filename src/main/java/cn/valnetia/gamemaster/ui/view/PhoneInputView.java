package cn.valnetia.gamemaster.ui.view;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.security.PhoneNumberValidator;
import cn.valnetia.gamemaster.ui.countrycode.ActivityChooseCountryCode;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 手机号输入行（国家代码 + 手机号 + 清除按钮）。手机号的完整形式与 {@link LoginFormHolder} 相同：
 * 国家代码 86 省略，其他代码以“-”连接，如 "852-12345678"。
 */
public class PhoneInputView {

    private final EditText phoneEditText;
    private final ImageView clearButton;
    private final EditText countryCodeInput;

    private final ActivityChooseCountryCode.OnCountryCodeSelectedListener countryCodeListener =
            new ActivityChooseCountryCode.OnCountryCodeSelectedListener() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onCountryCodeSelected(@Nullable String code) {
                    // An empty selection keeps the current code.
                    if (TextUtils.isEmpty(code)) {
                        return;
                    }
                    countryCodeInput.setText("+" + code);
                }
            };

    public PhoneInputView(@NonNull View parentView) {
        phoneEditText = parentView.findViewById(R.id.edit_phone_number);
        clearButton = parentView.findViewById(R.id.phone_number_clear_button);
        countryCodeInput = parentView.findViewById(R.id.text_country_code);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEditText.setText("");
            }
        });

        // The code changes only through the chooser or setPhone.
        countryCodeInput.setCursorVisible(false);
        countryCodeInput.setInputType(InputType.TYPE_NULL);
        countryCodeInput.setFocusable(false);
        countryCodeInput.setFocusableInTouchMode(false);
        countryCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePhoneFilter();
            }
        });
        countryCodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityChooseCountryCode.start(v.getContext(), countryCodeListener);
            }
        });
        updatePhoneFilter();
    }

    public ImageView getClearButton() {
        return clearButton;
    }

    public EditText getPhoneEditText() {
        return phoneEditText;
    }

    /**
     * 填入完整手机号（可带“代码-”前缀）
     *
     * @param requestFocus true 时手机号输入框获得焦点
     */
    @SuppressLint("SetTextI18n")
    public void setPhone(@Nullable String fullPhone, boolean requestFocus) {
        if (fullPhone == null) {
            return;
        }
        String[] parts = fullPhone.split("-");
        if (parts.length > 1) {
            countryCodeInput.setText("+" + parts[0]);
            phoneEditText.setText(parts[1]);
        } else {
            phoneEditText.setText(fullPhone);
        }
        if (requestFocus) {
            phoneEditText.requestFocus();
        }
    }

    /**
     * @return 完整手机号，如 "12345678901" 或 "852-12345678"
     */
    @NonNull
    public String getPhone() {
        String code = countryCode();
        String phone = phoneEditText.getText().toString();
        return !"86".equals(code) ? code + "-" + phone : phone;
    }

    /**
     * 当前输入是否为有效手机号（不提示）
     */
    public boolean isNumberValid() {
        String phone = phoneEditText.getText().toString();
        return !TextUtils.isEmpty(phone) && PhoneNumberValidator.isValidPhoneNumber(countryCode(), phone);
    }

    /**
     * 检查手机号，无效时提示
     */
    public boolean validate() {
        String phone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            UiUtils.showToast(UiUtils.getStringRes(null, R.string.login_invalid_phone_number_empty));
            return false;
        }
        if (!PhoneNumberValidator.isValidPhoneNumber(countryCode(), phone)) {
            UiUtils.showToast(UiUtils.getStringRes(null, R.string.login_invalid_phone_number));
            return false;
        }
        return true;
    }

    /**
     * Country code without its leading '+'; 86 when none is shown.
     */
    @NonNull
    private String countryCode() {
        String code = countryCodeInput.getText().toString();
        code = code.startsWith("+") ? code.substring(1) : code;
        return code.isEmpty() ? "86" : code;
    }

    /**
     * 11 digits for code 86, up to 30 for other codes.
     */
    private void updatePhoneFilter() {
        int maxLength = "86".equals(countryCode()) ? 11 : 30;
        phoneEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
