package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

/**
 * {@link StepView} 的一个检测步骤：标题、结果内容、检测时长和检测结果。
 */
public class StepItem {

    private final Context context;
    private String title;
    private String[] content;
    private Object actionTag;
    /** Shortest time the step is shown as running, in ms. */
    private long minOnGoingTime;
    /** Longest time the step waits for a result, in ms; not above the minimum means the minimum. */
    private long maxOnGoingTime;
    private boolean detectSuccess;
    /** Set once a result (success or not) has been delivered for this run. */
    private boolean resultDelivered;
    private boolean showMsgWhenError = true;
    private String errorMsg;
    private OnChangeListener changeListener;

    interface OnChangeListener {
        void onChanged(StepItem item);
    }

    public StepItem(Context context) {
        this(context, null);
    }

    public StepItem(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
        notifyChanged();
    }

    public void setTitle(@StringRes int titleRes) {
        setTitle(context.getString(titleRes));
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String... content) {
        this.content = content;
        notifyChanged();
    }

    public String[] getContent() {
        return content;
    }

    /**
     * 内容各行（空行跳过）以换行连接
     */
    public String getContentText() {
        if (content == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : content) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public void setActionTag(Object actionTag) {
        this.actionTag = actionTag;
    }

    public Object getActionTag() {
        return actionTag;
    }

    public long getMinOnGoingTime() {
        return minOnGoingTime;
    }

    public void setMinOnGoingTime(long minOnGoingTime) {
        this.minOnGoingTime = minOnGoingTime;
    }

    public long getMaxOnGoingTime() {
        return Math.max(maxOnGoingTime, minOnGoingTime);
    }

    public void setMaxOnGoingTime(long maxOnGoingTime) {
        this.maxOnGoingTime = maxOnGoingTime;
    }

    public boolean isDetectSuccess() {
        return detectSuccess;
    }

    public boolean isResultDelivered() {
        return resultDelivered;
    }

    public void setDetectResult(boolean success) {
        this.detectSuccess = success;
        this.resultDelivered = true;
        notifyChanged();
    }

    /**
     * 失败时是否显示内容（内容为空时显示 errorMsg）
     */
    public void setShowMsgWhenError(boolean showMsgWhenError) {
        this.showMsgWhenError = showMsgWhenError;
    }

    public boolean isShowMsgWhenError() {
        return showMsgWhenError;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 清除上一次检测的结果和内容
     */
    void reset() {
        detectSuccess = false;
        resultDelivered = false;
        content = null;
        notifyChanged();
    }

    void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged(this);
        }
    }
}
