/*
 * Collects a problem report: the user picks a game, which may come in through the intent or from a
 * selection dialog, chooses one problem type from a tag layout, types a description and submits.
 * The submit button starts disabled and is enabled by whichever of the game or type choice
 * completes the pair. Submitting reports the fields as a stat event map, with the type translated
 * to a fixed key, and then shows a success dialog. A floating button opens a customer-service
 * link, and a global layout listener, added on the first window focus, keeps the scroll view at
 * its bottom when the keyboard shrinks it.
 */
package cn.valnetia.gamemaster.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.GameSelectDialog;
import cn.valnetia.gamemaster.dialog.MessageDialog2;
import cn.valnetia.gamemaster.ui.adapter.BaseListAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.FlowLayout;
import cn.valnetia.gamemaster.ui.view.TagFlowLayout;

import com.view.common.fastclick.CommonButton;

import java.util.HashMap;

public class ActivityProblemFeedback extends ActivityBase implements View.OnClickListener {
    private ScrollView contentScroll;
    private FloatingActionButton floatingButton;
    /**
     * Reassigned for each tag the adapter inflates, so it refers only to the most recently created
     * tag view.
     */
    private TextView typeView;
    private EditText descriptionEdit;
    private TagFlowLayout tagLayout;
    /**
     * firstFocus makes sure the layout listener is registered only once; firstLayout marks the
     * first layout pass after that, which records the baseline height.
     */
    private boolean firstFocus = true;
    private boolean firstLayout = true;
    private TextView gameNameText;
    private String gameName;
    private CommonButton submitButton;
    private String questionType;
    private String serviceArea;
    /**
     * Starts as an empty array rather than null until loadIntentExtras fills it from resources.
     */
    private String[] problemTypes = new String[0];
    private int initialScrollHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_problem_feedback);
        // Extras must load first, because initViews shows gameName and hands problemTypes to the
        // adapter, and bindListeners needs the views that initViews assigns.
        loadIntentExtras();
        initViews();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.float_action_button:
                // Swallows a repeated click on the floating button so the stat event and link are
                // not fired twice.
                if (UiUtils.isRepeatClick(floatingButton)) {
                    return;
                }
                StatReporter.reportEvent(this, StatReporter.StatEvent.CLICK_CUSTOMER_SERVICE);
                UiUtils.openUrl(this,
                        "https://admin.qidian.qq.com/template/blue/mp/menu/qr-code-jump.html?linkType=0&env=ol&kfuin=YOUR_KFUIN&fid=129&key=YOUR_QIDIAN_KEY&cate=1&type=16&ftype=1&_type=wpa&qidian=true");
                break;
            case R.id.select_game_column:
                GameSelectDialog gameSelectDialog = new GameSelectDialog(this);
                gameSelectDialog.setOnGameSelectedListener(areaListener);
                gameSelectDialog.show();
                break;
            case R.id.submit_button:
                // Submit is enabled only after both a game name and a question type are set, so
                // both are non-null here, as questionTypeKey requires. The report consists of this
                // stat event and its map.
                HashMap<String, String> map = new HashMap<>();
                map.put("game_name", gameName);
                map.put("question_type", questionTypeKey(questionType));
                map.put("description", descriptionEdit.getText().toString());
                map.put("service_id", UserIdentifier.getShortId());
                // The area is nullable both from the intent and from the dialog, so null is
                // recorded as the literal "empty".
                map.put("service_area", serviceArea == null ? "empty" : serviceArea);
                StatReporter.reportEventWithMap(this, StatReporter.StatEvent.SUBMIT_QUESTION, map);

                // The dialog only dismisses itself; the form keeps its values and stays
                // submittable.
                MessageDialog2 messageDialog = new MessageDialog2(this);
                messageDialog.hideTitle();
                messageDialog.setMessage(R.string.problem_feedback_success_content);
                messageDialog.setPositiveButton(R.string.problem_feedback_success_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                messageDialog.show();
                break;
        }
    }

    private void loadIntentExtras() {
        gameName = getIntent().getStringExtra("currentGameName");
        serviceArea = getIntent().getStringExtra("currentGameServer");
        // The tag adapter gets this same array, so a tag's position indexes straight back into it.
        problemTypes = getResources().getStringArray(R.array.problem_type);
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(this);

        contentScroll = (ScrollView)findViewById(R.id.problem_feedback_content_column);
        floatingButton = (FloatingActionButton)findViewById(R.id.float_action_button);
        descriptionEdit = (EditText)findViewById(R.id.problem_edit);
        tagLayout = (TagFlowLayout)findViewById(R.id.tag_flowlayout);
        gameNameText = (TextView)findViewById(R.id.select_game_text);
        gameNameText.setText(gameName);
        submitButton = (CommonButton)findViewById(R.id.submit_button);

        tagLayout.setAdapter(new BaseListAdapter<String>(problemTypes) {
            @Override
            public View newView(FlowLayout parent, int position, String dataItem) {
                typeView = (TextView)inflater.inflate(R.layout.problem_type_layout, tagLayout, false);
                typeView.setText(dataItem);
                return typeView;
            }
        });

        // Keeps the keyboard hidden when the screen opens and resizes the window when it appears,
        // which is what shrinks the scroll view for the layout listener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void bindListeners() {
        (findViewById(R.id.select_game_column)).setOnClickListener(this);
        floatingButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Stays disabled until both a problem type and a game are chosen.
        submitButton.setEnabled(false);
        tagLayout.setTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                questionType = problemTypes[position];
                // A game name already passed in through the intent is enough here, so choosing a
                // type alone can enable submit.
                if (gameName != null) {
                    submitButton.setBackground(getDrawable(R.drawable.shape_transparent_blue_rectangle_8dp));
                    submitButton.setEnabled(true);
                }
                return true;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Registration waits for the first focus, when the initial layout is in place; later focus
        // changes add nothing.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            contentScroll.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private GameSelectDialog.OnGameSelectedListener areaListener = new GameSelectDialog.OnGameSelectedListener() {
        @Override
        public void onSelected(@NonNull String gameName, @Nullable String gameArea) {
            ActivityProblemFeedback.this.gameName = gameName;
            ActivityProblemFeedback.this.serviceArea = gameArea;
            gameNameText.setText(gameName);
            // Mirrors the tag listener, so submit becomes enabled on whichever of the two choices
            // is made last.
            if (questionType != null) {
                submitButton.setEnabled(true);
                submitButton.setBackground(getDrawable(R.drawable.shape_transparent_blue_rectangle_8dp));
            }
        }
    };

    // Scrolls to the bottom when the content area shrinks (e.g. the soft keyboard opens)
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (firstLayout) {
                firstLayout = false;
                // The first pass after registration records the full height as the baseline; if it
                // is 1200 px and the keyboard later cuts it to 700 px, the next pass sees a
                // smaller height and scrolls to the bottom.
                initialScrollHeight = contentScroll.getMeasuredHeight();
            } else {
                int scrollHeight = contentScroll.getMeasuredHeight();
                if (scrollHeight < initialScrollHeight) {
                    contentScroll.fullScroll(View.FOCUS_DOWN);
                }
            }
        }
    };

    private String questionTypeKey(@NonNull String questionType) {
        String newValue;
        // Compares the selected tag text with the localized type strings and returns a fixed key,
        // so reported values do not depend on the display language; selecting the login type gives
        // "can_not_login", and any text matching none of the six gives "other_problem".
        if (TextUtils.equals(questionType, getString(R.string.problem_type_boost_fail))) {
            newValue = "boost_failure";
        } else if (TextUtils.equals(questionType,getString(R.string.problem_type_login))) {
            newValue = "can_not_login";
        } else if (TextUtils.equals(questionType,getString(R.string.problem_type_register))) {
            newValue = "can_not_register";
        } else if (TextUtils.equals(questionType,getString(R.string.problem_type_offline))) {
            newValue = "off_line_after_boost";
        } else if (TextUtils.equals(questionType,getString(R.string.problem_type_high_delay))) {
            newValue = "high_delay_after_boost";
        } else if (TextUtils.equals(questionType,getString(R.string.problem_type_delay_instability))) {
            newValue = "delay_instability";
        } else {
            newValue = "other_problem";
        }
        return newValue;
    }
}
