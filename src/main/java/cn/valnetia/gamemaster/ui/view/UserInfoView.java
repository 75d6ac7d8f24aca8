/*
 * Fills a profile card widget with account data and switches it between a logged-out and a
 * logged-in look. The constructor inflates the layout and sizes the card from the screen width;
 * under UiUtils.isFeatureTwoOn() it hides the PC expiry row. Callers then drive it through
 * setUserUnLogin or setUserInfo. Both end in setVipUI, which restyles the avatar, text colours,
 * VIP button, icon and card background from login and VIP state read from AccountManager and
 * UserIdentifier. The avatar bitmap saved by setUserInfo is the only profile data carried between
 * calls. The static helpers setTextOrDash, setExpireText and setVipIcon are also called by
 * UserInfoViewNew.
 */
package cn.valnetia.gamemaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.ActivityUserPointsHistory;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.bumptech.glide.Glide;
import com.dalvolin.file.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UserInfoView extends LinearLayout {

    /**
     * Avatar from the last UserProfile passed to setUserInfo. setUserAvatar shows it when no
     * channel URL applies, and clears it whenever the user is logged out.
     */
    private Bitmap avatarBitmap;

    private final WeakReference<Context> contextRef;
    private final View cardView;
    private ImageView avatarImage;
    private final View loginPrompt;
    private final RelativeLayout userTextLayout;
    private final TextView userNameText;
    private final ImageView vipTypeLogo;
    private final ImageView remindLoginIcon;
    private final TextView mobileExpireTitle;
    private final TextView mobileExpireContent;
    private final View expireTimeLayout;
    private final TextView pcExpireTitle;
    private final TextView pcExpireContent;
    private final TextView scoreTitle;
    private final TextView scoreText;
    private final ImageView huaweiLoginIcon;
    private View scoreView;
    private View vipCenterButton;
    /**
     * Read from the first attribute of the UserInfoView styleable, with false as the default. It
     * decides whether the VIP center button is shown and wired, and whether the points row is
     * enabled after login.
     */
    private final boolean showVipCenter;

    public UserInfoView(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.contextRef = new WeakReference<>(context);
        LayoutInflater.from(context).inflate(R.layout.layout_vip_login, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserInfoView);

        this.cardView = this.findViewById(R.id.relative_layout_vip);
        this.avatarImage = (ImageView)this.findViewById(R.id.image_user_avatar);
        this.loginPrompt = this.findViewById(R.id.text_vip_login);
        this.userTextLayout = (RelativeLayout)this.findViewById(R.id.rl_text_user);
        this.userNameText = (TextView)this.findViewById(R.id.text_user);
        this.vipTypeLogo = (ImageView)this.findViewById(R.id.img_vip_type_logo);
        this.remindLoginIcon = (ImageView)this.findViewById(R.id.img_remind_to_login);
        this.mobileExpireTitle = (TextView)this.findViewById(R.id.mobile_vip_expire_time_title);
        this.mobileExpireContent = (TextView)this.findViewById(R.id.mobile_vip_expire_time_content);
        this.expireTimeLayout = this.findViewById(R.id.pc_vip_expireTime_layout);
        this.pcExpireTitle = (TextView)this.findViewById(R.id.pc_vip_expire_time_title);
        this.pcExpireContent = (TextView)this.findViewById(R.id.pc_vip_expire_time_content);
        this.scoreTitle = (TextView)this.findViewById(R.id.text_score_title);
        this.scoreText = (TextView)this.findViewById(R.id.text_score);
        this.huaweiLoginIcon = (ImageView)this.findViewById(R.id.img_huawei_login);
        this.scoreView = this.findViewById(R.id.view_score);
        this.vipCenterButton = this.findViewById(R.id.button_user_vip_center);
        // Must be assigned before setupScoreClick below, which reads it to decide whether to wire
        // the VIP center button. a.recycle() must come after this read.
        this.showVipCenter = a.getBoolean(0, false);
        this.setupScoreClick(context);
        a.recycle();

        this.setImageViewBackground(context);
        // 第二期UI要把Vip的过期时间合并到一起
        if (UiUtils.isFeatureTwoOn()) {
            mobileExpireTitle.setText(R.string.vip_product_tab_names);
            expireTimeLayout.setVisibility(GONE);
            View expireTime = this.findViewById(R.id.layout_expire_time);
            // The cast assumes layout_expire_time sits in a RelativeLayout. Under feature two its
            // bottom margin becomes 50dp while the PC row is hidden.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)expireTime.getLayoutParams();
            params.bottomMargin = DensityUtils.dpToPx(context, 50.0F);
            expireTime.setLayoutParams(params);
        }
    }

    /**
     * Each click reports a stats event before acting. The points event carries the score text
     * currently shown, which can be the '  --' placeholder. The points row fires only while
     * enabled, which setUserUnLogin and setUserInfo toggle.
     */
    private void setupScoreClick(final Context context) {
        scoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>(1);
                params.put("points", scoreText.getText().toString());
                StatReporter.reportEventWithMap(context, StatReporter.StatEvent.PAGE_USERCENTER_VIPCARD_CLICK_POINTS, params);
                UiUtils.startActivity(context, ActivityUserPointsHistory.class);
            }
        });

        if (showVipCenter) {
            vipCenterButton.setVisibility(VISIBLE);
            vipCenterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentVip.startVipActivity(context);
                    StatReporter.reportEvent(context, StatReporter.StatEvent.PAGE_VIPCENTER_IN_CLICK);
                }
            });
        }
    }

    /**
     * 更新用户信息卡片大小
     */
    private void setImageViewBackground(Context context) {
        // Card width is the screen width minus 6dp on each side, and the height is that width
        // times 0.55952381, truncated to int. Example: with a 1080px screen and 6dp converting to
        // 18px, width = 1080 - 36 = 1044 and height = (int)(1044 × 0.55952381) = 584.
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        int widthPixels = UiUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 6.0F)*2;
        int heightPixels = (int)(widthPixels * 0.55952381);
        params.width = widthPixels;
        params.height = heightPixels;
        cardView.setLayoutParams(params);
    }

    /**
     * Resets the card to its logged-out look: login label, login prompt, a dash in each value
     * field, points row disabled, and non-VIP styling through setVipUI(false). The PC field is
     * reset only when feature two is off, since that row is hidden otherwise.
     */
    public void setUserUnLogin(Activity activityMain) {
        userNameText.setText(R.string.login_register);
        huaweiLoginIcon.setVisibility(GONE);
        loginPrompt.setVisibility(VISIBLE);
        setTextOrDash(mobileExpireContent, null);
        if (!UiUtils.isFeatureTwoOn()) {
            setTextOrDash(pcExpireContent, null);
        }
        setTextOrDash(scoreText, null);
        scoreView.setEnabled(false);
        setVipUI(false);

        // The login listener is attached only when a non-null activity is passed. The handler
        // itself ignores that argument and uses ActivityBase.getCurrentActivity(), tagging
        // login_path by its type. For any other activity type the route event is still reported,
        // with an empty map.
        if (activityMain != null) {
            userTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity currentActivity = ActivityBase.getCurrentActivity();
                    Map<String, String> params = new HashMap<>();
                    if (currentActivity instanceof ActivityMain) {
                        params.put("login_path", "me_login");
                    } else if (currentActivity instanceof ActivityTaskCenter) {
                        params.put("login_path", "integral_get_login");
                    } else if (currentActivity instanceof ActivityExchangeCenter) {
                        params.put("login_path", "integral_gift_login");
                    }
                    StatReporter.reportEventWithMap(currentActivity, StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, params);
                    goToAccount(currentActivity);
                }
            });
        }
    }

    /**
     * Hides the reminder once AccountManager reports a login or the config flag is already set,
     * and then sets that flag. This method only sets the flag and never clears it, so after one
     * logged-in refresh the icon stays hidden for as long as the flag remains set.
     */
    private void refreshRemindIcon() {
        if (AccountManager.isLoggedIn() || ConfigManager.getInstance().isLogined()) {
            ConfigManager.getInstance().setLogined();
            remindLoginIcon.setVisibility(GONE);
        } else {
            remindLoginIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Reports the account click on the application context, then hands the activity to
     * AccountGate.resetPrompt.
     */
    private void goToAccount(@NonNull Activity activity) {
        StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.PAGE_ACCOUNT_CLICK);
        AccountGate.resetPrompt(activity);
    }

    /**
     * A null profile leaves the card untouched. The Huawei icon is only ever shown here, never
     * hidden, so a card reused across accounts relies on setUserUnLogin to hide it again.
     */
    public void setUserInfo(UserProfile userInfo) {
        if (userInfo == null) {
            return;
        }
        refreshRemindIcon();
        if (userInfo.getThirdPartType() == LoginPlatform.HUAWEI) {
            huaweiLoginIcon.setVisibility(VISIBLE);
        }
        // Must be stored before refreshVipTexts runs, because its setVipUI call reaches
        // setUserAvatar, which reads this field.
        avatarBitmap = userInfo.getAvatarBitmap();
        loginPrompt.setVisibility(GONE);
        bindUserName(userInfo);

        // Unlike UserInfoViewNew, the points row becomes clickable after login only when
        // showVipCenter is set.
        if (showVipCenter) {
            scoreView.setEnabled(true);
        } else {
            scoreView.setEnabled(false);
        }
        // Clearing the listener stops taps on the name area from still opening the login flow once
        // logged in.
        userTextLayout.setOnClickListener(null); // 取消设置上一状态（未登录）监听器
        refreshVipTexts();
        // Formatting an int never yields an empty string, so the score always replaces any dash.
        setTextOrDash(scoreText, String.format("%d", userInfo.getScore()));
    }

    /**
     * 刷新 VIP 有效期的显示
     */
    public void refreshVipTexts() {
        // Mobile row: the not-activated state shows its own text. Otherwise the expired flag
        // requires a login, and when logged out the expired text is null, so setExpireText falls
        // back to the dash. Feature two picks the short expired string. Example: logged in with
        // status VIP_EXPIRED shows the expired text; logged out with no accel time shows '  --'.
        boolean logined = AccountManager.isLoggedIn();
        if (UserIdentifier.VipState.VIP_NO_ACTIVATED.equals(UserIdentifier.getVipStatus())) {
            setTextOrDash(mobileExpireContent, getContext().getString(R.string.user_info_card_vip_not_activated));
        } else {
            boolean trafficExpired = logined && UserIdentifier.VipState.VIP_EXPIRED.equals(UserIdentifier.getVipStatus());
            final int trafficExpiredText;
            if (UiUtils.isFeatureTwoOn()) {
                trafficExpiredText = R.string.user_info_card_vip_expired_short;
            } else {
                trafficExpiredText = R.string.user_info_card_vip_expired;
            }
            setExpireText(trafficExpired, mobileExpireContent, UserIdentifier.getAccelExpiredTime(), logined ? getContext().getString(trafficExpiredText) : null);
        }

        // The PC row uses the expiry-derived state from isVipExpired, not getVipStatus, and is
        // written only when feature two is off.
        boolean vipExpired = isVipExpired();
        // 二期版本不显示
        if (!UiUtils.isFeatureTwoOn()) {
            setExpireText(vipExpired, pcExpireContent, UserIdentifier.getPcInternationalExpiry(), logined ? getContext().getString(R.string.user_info_card_svip_expired) : null);
        }

        // Because setVipUI also restyles avatar, colours and icon, calling refreshVipTexts on its
        // own keeps the card's look in step with VIP state.
        setVipUI(UserIdentifier.isVipOrFree());
    }

    /**
     * 设置VIP过期后字体提示
     */
    public static void setExpireText(boolean isVipExpired, @NonNull TextView textView, @Nullable String validTime, String expiredText) {
        // Shows expiredText when expired or when there is no valid time; otherwise it drops
        // everything from the last ':' onward. Example: '12:30:45' becomes '12:30'. On that branch
        // validTime must contain a ':', since lastIndexOf would return -1 and substring(0, -1)
        // throws.
        if (isVipExpired || TextUtils.isEmpty(validTime)) {
            setTextOrDash(textView, expiredText);
        } else {
            setTextOrDash(textView, validTime.substring(0, validTime.lastIndexOf(":")));
        }
    }

    public static void setTextOrDash(@Nullable TextView view, @Nullable String text) {
        if (view == null) return;
        // Null or empty text becomes the '  --' placeholder, and a null view makes the call a
        // no-op.
        view.setText(!!TextUtils.isEmpty(text) ? "  --" : text);
    }

    private void setVipUI(boolean isVip) {
        // Every VIP-dependent piece is restyled from the one isVip flag. refreshRemindIcon runs as
        // well, so the reminder follows login state on each restyle.
        refreshRemindIcon();
        setUserAvatar(isVip);
        setVipTextColor(isVip);
        updateVipCenterButton(isVip);
        setVipIcon(vipTypeLogo, isVip);
        cardView.setBackgroundResource(isVip ? R.drawable.user_card_vip_bg : R.drawable.user_card_common_bg);
    }

    public void setUserAvatar(boolean isVip) {
        // Logged in with feature two off, the channel string is loaded as an image through Glide
        // with the logged-out head as placeholder; failing that, the saved bitmap is used.
        // Otherwise a built-in head is chosen by isVip. Logging out drops the saved bitmap, so a
        // later logged-in refresh cannot show the previous account's picture before setUserInfo
        // stores a new one.
        if (AccountManager.isLoggedIn()) {
            if (!TextUtils.isEmpty(UserProfile.getChannel()) && !UiUtils.isFeatureTwoOn()) {
                ((com.bumptech.glide.RequestBuilder<?>) Glide.with(getContext())
                        .asDrawable()
                        .load(UserProfile.getChannel())
                        .placeholder(R.drawable.user_card_unlogin_head))
                        .into(avatarImage);
            } else if (avatarBitmap != null && !UiUtils.isFeatureTwoOn()) {
                avatarImage.setImageBitmap(avatarBitmap);
            } else {
                avatarImage.setImageResource(isVip ? R.drawable.user_card_vip_head_pic :
                        R.drawable.user_card_logined_expired_head_pic);
            }
        } else {
            avatarBitmap = null;
            avatarImage.setImageResource(R.drawable.user_card_unlogin_head);
        }
    }

    private void setVipTextColor(boolean isVip) {
        // Labels take the VIP colour or color_game_16. The user name instead goes white when not
        // VIP. PC labels are skipped under feature two, where that row is hidden.
        int textColor = getContext().getResources().getColor(isVip ? R.color.user_info_view_vip_text_color : R.color.color_game_16);
        userNameText.setTextColor(getContext().getResources().getColor(!(isVip) ? R.color.white : R.color.user_info_view_vip_text_color));
        scoreTitle.setTextColor(textColor);
        scoreText.setTextColor(textColor);
        mobileExpireTitle.setTextColor(textColor);
        mobileExpireContent.setTextColor(textColor);
        if (!UiUtils.isFeatureTwoOn()) {
            pcExpireTitle.setTextColor(textColor);
            pcExpireContent.setTextColor(textColor);
        }
    }

    private void updateVipCenterButton(boolean isVip) {
        // Visibility is reasserted on every restyle from showVipCenter; only the background tracks
        // isVip.
        if (showVipCenter) {
            vipCenterButton.setVisibility(VISIBLE);
            vipCenterButton.setBackgroundResource(isVip ? R.drawable.user_card_vip_btn : R.drawable.user_card_btn);
        } else {
            vipCenterButton.setVisibility(GONE);
        }
    }


    /**
     * 设置 VIP  icon
     */
    public static void setVipIcon(ImageView vipTypeLogo, boolean isVip) {
        // Logged out hides the icon. Logged in, a non-VIP gets the gray icon; a VIP whose
        // expiry-derived state is expired gets the VIP icon, and any other VIP gets the SVIP icon.
        if (AccountManager.isLoggedIn()) {
            vipTypeLogo.setVisibility(VISIBLE);
            vipTypeLogo.setImageDrawable(vipTypeLogo.getContext().getResources().getDrawable(
                    isVip ? (isVipExpired() ? R.drawable.user_card_vip_icon : R.drawable.user_card_svip_icon) :
                            R.drawable.user_card_vip_icon_gray));
        } else {
            vipTypeLogo.setVisibility(GONE);
        }
    }

    /**
     * VIP 是否过期
     */
    public static boolean isVipExpired() {
        // True only when logged in and the expiry-derived status is VIP_EXPIRED, so a logged-out
        // user always reads as not expired.
        return AccountManager.isLoggedIn() && UserIdentifier.VipState.VIP_EXPIRED.equals(UserIdentifier.getVipStatusFromExpiry());
    }

    public void setScore(int score) {
        // Updates only the score text and leaves the points row's enabled state as the last
        // login-state call set it.
        setTextOrDash(scoreText, String.format("%d", score));
    }

    private void bindUserName(@NonNull UserProfile userProfile) {
        // Feature two always shows the masked phone number. Otherwise the first match wins: the
        // static token, then the profile's third-party nickname, then the masked phone, the last
        // only if AccountManager has one. If none applies, the name text keeps whatever it showed
        // before, such as the login label.
        if (UiUtils.isFeatureTwoOn()) {
            userNameText.setText(UiUtils.maskMiddle(userProfile.getPhoneNumber()));
        } else {
            if (!TextUtils.isEmpty(UserProfile.getToken())) {
                userNameText.setText(UserProfile.getToken());
            } else if (!TextUtils.isEmpty(userProfile.getThirdPartNickName())) {
                userNameText.setText(userProfile.getThirdPartNickName());
            } else if (AccountManager.hasPhoneNumber()) {
                userNameText.setText(UiUtils.maskMiddle(userProfile.getPhoneNumber()));
            }
        }
    }
}
