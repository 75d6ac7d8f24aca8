/*
 * Asks the user for a one-to-five star rating and, for ratings below five, shows a list of seven
 * reasons, then reports the outcome as statistics events. Star taps, reason selection, submit and
 * close share starCount, selectedReason and the submit button's state. Five stars enable submit
 * directly, while a lower rating leaves submit disabled until a reason is checked. A five-star
 * submit only shows a thank-you toast. A lower one reports the reason with details built from the
 * source tag, star count, acceleration mode, VIP status and a duration bucket, records a coupon
 * chance and opens a thanks dialog. If the dialog closes without a below-five submit and was shown
 * from ActivityMain, the main list is refreshed.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.file.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 问卷调查
 */
public class QuestionnaireDialog extends AppDialog {
    /**
     * Set only by a below-five submit; the dismiss listener reads it to decide whether to refresh
     * the main list.
     */
    private boolean submitted;
    private final String sourceTag;
    /**
     * Indexed by star count minus one and filled once in the constructor.
     */
    private @NonNull String[] starDescriptions = new String[5];

    private ImageView starOne;
    private ImageView starTwo;
    private ImageView starThree;
    private ImageView starFour;
    private ImageView starFive;
    private View selectionIndicator;
    private RadioGroup questionGroup;
    private Button submitButton;
    private TextView starDescText;
    private final StarClickListener starClickListener = new StarClickListener();

    /**
     * Static, so it holds the activity of the most recently shown questionnaire. showQuestionnaire
     * sets it after construction. Once it is cleared, submit does nothing and close only
     * dismisses.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Stays -1 until a reason is picked; values 1 to 7 map to the seven radio buttons in order.
     */
    private int selectedReason = -1;
    /**
     * Starts at -1, so the first tap on any star always counts as a change.
     */
    private int starCount = -1;
    private final long elapsedSeconds;

    /**
     * Private: instances come only from showQuestionnaire, which also sets activityRef and the
     * dismiss behaviour.
     */
    private QuestionnaireDialog(@NonNull Activity activity, @NonNull String sourceTag, long elapsedSeconds) {
        super(activity);
        this.sourceTag = sourceTag;
        this.elapsedSeconds = elapsedSeconds;
        initStarDescriptions(activity);
        setContentView(R.layout.layout_questionnaire);
        bindViews();
        Window win = getWindow();
        if (win != null) {
            configureWindow(activity, win);
        }
    }

    /**
     * 显示问卷调查对话框
     * @param activity activity
     * @param sourceTag  触发调查的源
     * @param elapsedSeconds 加速时长（秒）
     */
    public static void showQuestionnaire(Activity activity, @NonNull String sourceTag, long elapsedSeconds) {
        // Nothing is shown for an activity that UiUtils reports as gone.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        final QuestionnaireDialog dialog = new QuestionnaireDialog(activity, sourceTag, elapsedSeconds);
        activityRef = new WeakReference<>(activity);
        // Not cancelable, so the dialog closes only through the close icon or a submit.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Refreshes only when no below-five submit happened, which covers closing via the
                // icon and a five-star submit.
                if (!dialog.submitted && (activity instanceof ActivityMain)) {
                    ((ActivityMain) activity).refreshMainList();
                }
            }
        });
        dialog.show();
    }

    /**
     * 初始化描述“多少颗星星评分”的字符串资源
     * @param activity Activity
     */
    private void initStarDescriptions(@NonNull Activity activity) {
        starDescriptions[0] = UiUtils.getStringRes(activity, R.string.text_one_star);
        starDescriptions[1] = UiUtils.getStringRes(activity, R.string.text_two_star);
        starDescriptions[2] = UiUtils.getStringRes(activity, R.string.text_three_star);
        starDescriptions[3] = UiUtils.getStringRes(activity, R.string.text_four_star);
        starDescriptions[4] = UiUtils.getStringRes(activity, R.string.text_five_star);
    }

    private void bindViews() {
        starOne = findViewById(R.id.img_star_one);
        starOne.setOnClickListener(starClickListener);
        starTwo = findViewById(R.id.img_star_two);
        starTwo.setOnClickListener(starClickListener);
        starThree = findViewById(R.id.img_star_three);
        starThree.setOnClickListener(starClickListener);
        starFour = findViewById(R.id.img_star_four);
        starFour.setOnClickListener(starClickListener);
        starFive = findViewById(R.id.img_star_five);
        starFive.setOnClickListener(starClickListener);
        // The close icon shares the star listener, which dispatches by view id.
        findViewById(R.id.img_close).setOnClickListener(starClickListener);

        starDescText = findViewById(R.id.text_star_desc);

        selectionIndicator = findViewById(R.id.view_question_select);
        questionGroup = findViewById(R.id.radio_group_question);
        questionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int btnId) {
                // Any reason choice enables submit, even before a star has been tapped.
                setSubmitEnabled(true);
                switch (btnId) {
                    case R.id.radio_button_Q1:
                        selectedReason = 1;
                        break;
                    case R.id.radio_button_Q2:
                        selectedReason = 2;
                        break;
                    case R.id.radio_button_Q3:
                        selectedReason = 3;
                        break;
                    case R.id.radio_button_Q4:
                        selectedReason = 4;
                        break;
                    case R.id.radio_button_Q5:
                        selectedReason = 5;
                        break;
                    case R.id.radio_button_Q6:
                        selectedReason = 6;
                        break;
                    case R.id.radio_button_Q7:
                        selectedReason = 7;
                        break;
                    default:
                }
            }
        });

        submitButton = findViewById(R.id.button_questionnaire_submit);
        submitButton.setOnClickListener(starClickListener);
        // Submit starts unclickable; setSubmitEnabled changes clickability and background
        // together.
        submitButton.setClickable(false);
    }

    /**
     * 配置Window属性
     * @param context Context
     * @param win Window
     */
    private void configureWindow(Context context, Window win) {
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = win.getAttributes();
        // The margin is 10 dp converted to pixels. The width leaves that margin on both sides and
        // y lifts the window by it: a 20 px margin on a 1080 px screen gives width 1040.
        int y = DensityUtils.dpToPx(context, 10.0f);
        params.width = UiUtils.getScreenWidth(context) - y * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.y = y;
        win.setGravity(Gravity.BOTTOM);
        win.setAttributes(params);
    }

    private void onSubmit() {
        // Once the activity reference is cleared, this does nothing at all, not even dismiss.
        Activity activity = activityRef.get();
        if (activity != null) {
            // The "yes" show event is reported for every submit, before the rating branch.
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_SHOW, "yes");
            // A five-star rating reports only its own event and a toast. It leaves submitted
            // false, so the dismiss listener still refreshes the list.
            if (starCount == 5) {
                StatReporter.reportEvent(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_5);
                UiUtils.showToastRes(R.string.toast_thanks_for_submit);
            } else {
                submitted = true;
                reportSelectedReason();
                StatReporter.reportEvent(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_1234);
                ConfigManager.getInstance().setHasChanceGetQuestionCoupon(true);
                ThanksDialog.show(activity);
            }
            dismiss();
        }
    }

    /**
     * Handles every clickable view in the layout by id: the five stars, submit and close.
     */
    public class StarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_star_one:
                    setStarRating(1);
                    break;
                case R.id.img_star_two:
                    setStarRating(2);
                    break;
                case R.id.img_star_three:
                    setStarRating(3);
                    break;
                case R.id.img_star_four:
                    setStarRating(4);
                    break;
                case R.id.img_star_five:
                    setStarRating(5);
                    break;
                case R.id.button_questionnaire_submit:
                    onSubmit();
                    break;
                case R.id.img_close: {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        // Closing reports the show event labelled "no", then dismisses even when
                        // the activity is gone.
                        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_SHOW, "no");
                    }
                    dismiss();
                    break;
                }
                default:
            }
        }
    }

    /**
     * 设置星星评分
     * @param starCount 星数
     */
    private void setStarRating(int starCount) {
        // A repeat tap on the current rating is ignored, so the views are rebuilt only when the
        // rating changes.
        if (this.starCount == starCount) {
            return;
        }
        starDescText.setVisibility(View.VISIBLE);
        // starCount is 1 to 5 here; for example, 3 picks starDescriptions[2].
        starDescText.setText(starDescriptions[starCount - 1]);

        // The reason section is visible only for ratings below five.
        selectionIndicator.setVisibility(starCount < 5 ? View.VISIBLE : View.GONE);

        if (starCount == 5) {
            setSubmitEnabled(true);
        } else {
            // For lower ratings, submit is disabled only when no reason is checked; an already
            // checked reason leaves the button's state as it was.
            if (questionGroup.getCheckedRadioButtonId() == -1) {
                setSubmitEnabled(false);
            }
        }
        // Stars up to starCount use the coloured icon and the rest the grey one. For 3, stars one
        // to three are coloured and four and five grey; the first star is coloured for every
        // rating.
        starOne.setImageResource(R.drawable.appraisal_star_icon);
        starTwo.setImageResource(starCount >= 2 ? R.drawable.appraisal_star_icon : R.drawable.appraisal_star_icon_grey);
        starThree.setImageResource(starCount >= 3 ? R.drawable.appraisal_star_icon : R.drawable.appraisal_star_icon_grey);
        starFour.setImageResource(starCount >= 4 ? R.drawable.appraisal_star_icon : R.drawable.appraisal_star_icon_grey);
        starFive.setImageResource(starCount < 5 ? R.drawable.appraisal_star_icon_grey : R.drawable.appraisal_star_icon);

        this.starCount = starCount;
    }

    /**
     * 设置提交按钮是否可用
     * @param enabled true表示可用
     */
    private void setSubmitEnabled(boolean enabled) {
        submitButton.setClickable(enabled);
        submitButton.setBackground(getContext().getResources().getDrawable(enabled ? R.drawable.selector_login_button : R.drawable.shape_question_button_grey));
    }

    /**
     * 上报用户选择的原因
     */
    private void reportSelectedReason() {
        Activity activity = activityRef.get();
        if (activity == null) return;
        // Reasons 1 and 6 send the basic details, which carry the star count as a plain number.
        // The others send the full details, where the count is folded into the VIP tag. A
        // selectedReason of -1 sends nothing.
        if (selectedReason == 1) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_GAME_LOGIN, buildBasicDetails());
        } else if (selectedReason == 2) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_BOOST_USELESS, buildFullDetails());
        } else if (selectedReason == 3) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_BOOST_WORSE, buildFullDetails());
        } else if (selectedReason == 4) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_BOOST_UNSTABLE, buildFullDetails());
        } else if (selectedReason == 5) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_BOOST_OTHERBOOST, buildFullDetails());
        } else if (selectedReason == 6) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_SELECT_INCONVENIENT, buildBasicDetails());
        } else if (selectedReason == 7) {
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_REASON_OTHERS, buildFullDetails());
        }
    }

    /**
     * 构建一部分统计信息作为上报数据
     * @return Map
     */
    @NonNull
    private HashMap<String, String> buildBasicDetails() {
        HashMap<String, String> result = new HashMap<>(3);
        result.put("detail_1", sourceTag);
        // The raw count, such as "4", or "-1" if no star was tapped.
        result.put("detail_2", "" + starCount);
        result.put("detail_3", durationBucket());
        return result;
    }

    /**
     * 构建全部统计信息作为上报数据
     * @return Map
     */
    @NonNull
    private HashMap<String, String> buildFullDetails() {
        final HashMap<String, String> result = new HashMap<>(4);
        result.put("detail_1", sourceTag);
        result.put("detail_2", accelModeName());
        result.put("detail_3", vipTag());
        result.put("detail_4", durationBucket());
        return result;
    }

    /**
     * VIP标记
     */
    private String vipTag() {
        // A VIP user with 3 stars gives "vip_3"; a non-VIP user gives "not vip_3".
        return UserIdentifier.isVipValid() ? ("vip_" + starCount) : ("not vip_" + starCount);
    }

    /**
     * 加速模式名称
     */
    private String accelModeName() {
        // Any mode other than ordinary or stable is reported as extreme.
        final int mode = ActivityAccelMode.getCurrentModeOrdinal();
        if (mode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            return "basic";
        }
        if (mode == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            return "stable";
        }
        return "extreme";
    }

    /**
     * 加速时长标记
     */
    private String durationBucket() {
        // The upper bounds are inclusive: 120 s gives "0~2min", 121 s gives "2~5min", 1200 s gives
        // "5~20min" and 1201 s gives ">20min".
        if (elapsedSeconds <= 2 * 60) {
            return "0~2min";
        }
        if (elapsedSeconds <= 5 * 60) {
            return "2~5min";
        }
        if (elapsedSeconds <= 20 * 60) {
            return "5~20min";
        }
        return ">20min";
    }
}
