/*
 * Shows a bottom-anchored feedback dialog where the user types a game name, picks a server region
 * from a popup list and submits both as a statistics event. The text watcher, the popup's choice
 * callback and the click handler share two flags, emptyInput and serverUnset. The submit button
 * gets its enabled background only when both flags are false, and only then is a submit reported
 * as usable; otherwise a toast is shown and a disabled-state event is reported. Opening the region
 * list flips the up arrow to the down arrow, and dismissing it flips the arrow back. A successful
 * submit closes this dialog and opens a success dialog on the same activity.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.ui.ActivityChooseInstalledApp;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.UnderlineTextView;
import cn.valnetia.gamemaster.ui.view.popup.ChoiceListPopup;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户点击“告诉我们”的小弹窗
 */
public class FeedbackDialog extends AppDialog implements View.OnClickListener{

    /**
     * Kept because launching the installed-app chooser and building the success dialog both need
     * the Activity, not just the dialog's context.
     */
    private final Activity activity;
    UnderlineTextView chooseAppLink;//选择已安装的应用链接
    EditText gameNameInput;//游戏名输入框
    TextView tempServerText;//服务器区弹出列表的锚点
    TextView serverText;//服务器区Text
    ImageView serverUpIcon;//服务器区箭头向上
    ImageView serverDownIcon;//服务器区箭头向下
    ImageView clearNameIcon;//游戏名清空按钮
    Button submitButton;//提交按钮

    boolean emptyInput = true;//游戏名输入框是否为空，默认为空
    boolean serverUnset = true;//服务器区选项是否尚未作出选择，默认未选择

    /**
     * These two drawables are swapped onto the submit button by the text watcher and the region
     * callback. The button's clickability is never changed, so onClick has to check the flags
     * again.
     */
    Drawable enabledBackground;//提交按钮可用背景
    Drawable disabledBackground;//提交按钮不可用背景

    public FeedbackDialog(@NonNull Activity activity, @Nullable String editGameName) {
        super(activity, R.style.AppDialogTheme);
        this.activity = activity;

        //加载布局
        View layout = LayoutInflater.from(activity).inflate(R.layout.bottom_custom_feedback_dialog, null);
        //“选择已安装的应用”为下划线样式
        chooseAppLink = layout.findViewById(R.id.choose_installed_app);

        //初始化可用的背景drawable
        enabledBackground = getContext().getDrawable(R.drawable.selector_tell_us_button);
        //初始化不可用的背景drawable
        disabledBackground = getContext().getDrawable(R.drawable.shape_clean_packages_unenable_background);
        //游戏名输入框
        gameNameInput = layout.findViewById(R.id.et_game_name);
        //服务器区域选择箭头向上
        serverUpIcon = layout.findViewById(R.id.iv_game_server_up);
        // Only the up arrow shows at first; flipViews swaps the two arrows while the region list
        // is open.
        serverUpIcon.setVisibility(View.VISIBLE);
        //服务器区域选择箭头向下
        serverDownIcon = layout.findViewById(R.id.iv_game_server_down);
        serverDownIcon.setVisibility(View.GONE);

        //未传入游戏名时保留输入框原有内容，否则填入传入的游戏名
        String nameInputString = gameNameInput.getText().toString();
        // TextUtils.isEmpty treats both null and "" as empty, so either one leaves emptyInput true
        // and keeps the text the layout already holds.
        if(TextUtils.isEmpty(editGameName)) {
            gameNameInput.setText(nameInputString);
            emptyInput = true;//一开始游戏名输入框中没有字符
        }
        else {
            gameNameInput.setText(editGameName);
            emptyInput = false;//一开始用户识别到游戏的情况下也当做用户进行了游戏名输入
        }

        // The watcher is registered after the initial setText, so prefilling does not trigger it.
        // It reads submitButton, which is assigned further down in this constructor, before the
        // dialog can be shown or edited.
        gameNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the text always disables the button. Typing enables it only once a
                // region is chosen: for example, typing "a" while serverUnset is still true keeps
                // the disabled background.
                if (TextUtils.isEmpty(s)) {//输入框内无字符
                    emptyInput = true;
                    submitButton.setBackground(disabledBackground);
                }
                else {
                    emptyInput = false;
                    if (!serverUnset)
                        submitButton.setBackground(enabledBackground);
                }
            }
        });

        //服务器区域弹出列表的锚点
        tempServerText = layout.findViewById(R.id.tv_game_server_temp);
        //服务器区域Text
        serverText = layout.findViewById(R.id.tv_game_server);

        //服务器区域下拉选择列表
        View.OnClickListener clickListener = createServerClickListener(activity);
        // The region text and both arrows share one listener, so a tap on any of them builds and
        // opens a new popup.
        serverText.setOnClickListener(clickListener);
        serverUpIcon.setOnClickListener(clickListener);
        serverDownIcon.setOnClickListener(clickListener);

        //游戏名清除按钮
        clearNameIcon = layout.findViewById(R.id.iv_game_name_clean);
        //提交按钮
        submitButton = layout.findViewById(R.id.bt_submit);

        //设置事件监听
        chooseAppLink.setOnClickListener(this);
        clearNameIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        setContentView(layout);
        configureWindow(getWindow());
    }

    /**
     * 弹出“告诉我们”的浮窗
     * @param activity 界面
     * @param editGameName 编辑框文字
     */
    public static void showFeedbackDialog(@NonNull Activity activity, @Nullable String editGameName){
        FeedbackDialog dialog = new FeedbackDialog(activity, editGameName);
        // 移除 FLAG_NOT_FOCUSABLE 和 FLAG_ALT_FOCUSABLE_IM，提示框才能接受输入键盘
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // 设置软键盘弹出模式
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    /**
     * Rotates firstView half a turn about its centre over 400 ms with an accelerating curve. Only
     * when the rotation ends is firstView hidden and secondView shown; secondView itself is never
     * animated.
     */
    private void flipViews(final View firstView, final View secondView) {
        RotateAnimation animation = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400L);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                firstView.setVisibility(View.GONE);
                secondView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        firstView.startAnimation(animation);
    }

    /**
     * 服务器区点击事件监听器
     * @param activity activity
     */
    private View.OnClickListener createServerClickListener(@NonNull Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the arrow to point down, then anchors a popup to tempServerText
                // and fills it from the configured server locations.
                flipViews(serverUpIcon,serverDownIcon);
                ChoiceListPopup popup = new ChoiceListPopup(activity, tempServerText);
                popup.setItems(SundryConfig.sundryValues.getServiceLocations());
                popup.setChoiceListener(new ChoiceListPopup.ChoiceListener() {
                    @Override
                    public void onItemClick(String item, int position) {
                        // Picking an item marks the region as set. Because serverUnset is now
                        // false, the button background depends on emptyInput alone.
                        serverText.setText(item);
                        serverUnset = false;
                        //根据游戏名输入框是否有字符来设置提交按钮状态
                        submitButton.setBackground(emptyInput ? disabledBackground : enabledBackground);
                    }

                    @Override
                    public void onDismiss() {
                        // Flips back to the up arrow whether or not an item was picked.
                        flipViews(serverDownIcon, serverUpIcon);
                    }
                });
                popup.showAtAnchor();
            }
        };
    }

    /**
     * 配置Window属性
     * @param window 对象
     */
    private void configureWindow(Window window) {
        // The window spans the full display width in pixels. With bottom gravity, params.y = 10
        // lifts the window 10 pixels off the bottom edge.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.y = 10;
        int gravity = Gravity.BOTTOM;
        window.setGravity(gravity);
        window.setAttributes(params);

        setCancelable(true);//设置是否可以点返回键取消
        setCanceledOnTouchOutside(false);//设置是否可以点周围窗口取消

    }

    /**
     * 点击事件监听
     * @param v 当前点击的被监听View对象
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the chooser screen and closes this dialog, so any text typed here is lost.
            case R.id.choose_installed_app://选择已安装的应用
                UiUtils.startActivity(activity, ActivityChooseInstalledApp.class);
                dismiss();
                break;
            case R.id.iv_game_name_clean://清除输入框
                // Setting empty text fires the watcher, which sets emptyInput to true and swaps in
                // the disabled background.
                gameNameInput.setText("");
                break;
            case R.id.bt_submit://提交
                // The flags are checked again here because the button is still clickable while it
                // shows the disabled background.
                if(!emptyInput && !serverUnset) {
                    Map<String,String> map = new HashMap<>(2);
                    map.put("state","usable");
                    // The name and the region are joined with two spaces: name "Foo" and region
                    // "Asia" give "Foo  Asia".
                    map.put("result",gameNameInput.getText() + "  " + serverText.getText());
                    StatReporter.reportEventWithMap(getContext(),StatReporter.StatEvent.GAME_LIST_SEARCH_TELLUS_MANUALINPUT_SUBMIT_CLICK,map);
                    // This dialog is dismissed before the success dialog is created and shown on
                    // the same activity.
                    dismiss();

                    final FeedbackSuccessDialog dialog = new FeedbackSuccessDialog(activity);
                    dialog.setConfirmButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitleText(R.string.dialog_feedback_success_title);
                    dialog.setSecondTitle(R.string.dialog_feedback_success_seccond_title);
                    dialog.show();
                }
                else {
                    //Toast提示尚未正确输入游戏名或选择服务器，无法提交
                    UiUtils.showToast(getContext().getString(R.string.custom_bottom_feedback_dialog_remind));

                    // A rejected attempt is reported as well, with state "disable" and no result
                    // entry.
                    Map<String,String> map = new HashMap<>(1);
                    map.put("state","disable");
                    StatReporter.reportEventWithMap(getContext(),StatReporter.StatEvent.GAME_LIST_SEARCH_TELLUS_MANUALINPUT_SUBMIT_CLICK,map);

                }
                break;
            default:
        }
    }
}
