package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 验证码输入：4 个单字符数字输入框，输入后自动跳到下一格，删除时退回上一格；
 * 4 位都输入后回调 {@link OnInputCompleteListener}。
 */
public class VerifyEditText extends LinearLayout {

    public static final int CODE_LENGTH = 4;

    private static final int COLOR_NORMAL = Color.parseColor("#FF333333");
    private static final int COLOR_ERROR = Color.parseColor("#FFF5584A");

    private final EditText[] boxes = new EditText[CODE_LENGTH];
    private OnInputCompleteListener inputCompleteListener;

    public interface OnInputCompleteListener {
        void onInputComplete(VerifyEditText verifyEditText, String content);
    }

    public VerifyEditText(Context context) {
        this(context, null);
    }

    public VerifyEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int margin = dp(6);
        for (int i = 0; i < CODE_LENGTH; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(COLOR_NORMAL);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onBoxChanged(index, s);
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Delete on an empty box clears the one before it.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && boxes[index].length() == 0 && index > 0) {
                        boxes[index - 1].setText("");
                        boxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            LayoutParams lp = new LayoutParams(dp(48), LayoutParams.WRAP_CONTENT);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            addView(box, lp);
            boxes[i] = box;
        }
    }

    public void setInputCompleteListener(OnInputCompleteListener listener) {
        this.inputCompleteListener = listener;
    }

    public EditText getFirstEditText() {
        return boxes[0];
    }

    public String getContent() {
        StringBuilder sb = new StringBuilder();
        for (EditText box : boxes) {
            sb.append(box.getText());
        }
        return sb.toString();
    }

    /**
     * 验证码错误：清空输入，文字变红并抖动，焦点回到第一格
     */
    public void showError() {
        for (EditText box : boxes) {
            box.setText("");
            box.setTextColor(COLOR_ERROR);
        }
        TranslateAnimation shake = new TranslateAnimation(0, dp(8), 0, 0);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(3));
        startAnimation(shake);
        boxes[0].requestFocus();
    }

    private void onBoxChanged(int index, Editable s) {
        if (s.length() == 0) {
            return;
        }
        // New input returns the text to the normal color.
        for (EditText box : boxes) {
            box.setTextColor(COLOR_NORMAL);
        }
        if (index < CODE_LENGTH - 1) {
            boxes[index + 1].requestFocus();
            return;
        }
        String content = getContent();
        if (content.length() == CODE_LENGTH && inputCompleteListener != null) {
            inputCompleteListener.onInputComplete(this, content);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
