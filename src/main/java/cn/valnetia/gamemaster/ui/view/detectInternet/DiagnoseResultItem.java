package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 诊断结果的一行：左边是项目名称（title），右边是结果；数值结果带单位（unit，如 ms、台），
 * 负数表示没有结果，显示“--”。
 */
public class DiagnoseResultItem extends LinearLayout {

    private static final String NO_RESULT = "--";

    private final TextView titleView;
    private final TextView resultView;
    private String unit = "";

    public DiagnoseResultItem(Context context) {
        this(context, null);
    }

    public DiagnoseResultItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        resultView = new TextView(context);
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        resultView.setGravity(Gravity.END);
        resultView.setText(NO_RESULT);
        addView(resultView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiagnoseResultItem);
            titleView.setText(a.getString(R.styleable.DiagnoseResultItem_title));
            String u = a.getString(R.styleable.DiagnoseResultItem_unit);
            unit = u == null ? "" : u;
            a.recycle();
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * 数值结果，负数显示“--”
     */
    public void setResult(int value) {
        resultView.setText(value < 0 ? NO_RESULT : (value + unit));
    }

    /**
     * 文本结果，空文本显示“--”
     */
    public void setResult(String text) {
        resultView.setText(TextUtils.isEmpty(text) ? NO_RESULT : text);
    }

    public CharSequence getResult() {
        return resultView.getText();
    }
}
