/*
 * Renders a simpler variant of the profile card, reusing UserInfoView's static setTextOrDash,
 * setExpireText and setVipIcon for formatting and the icon. The constructor inflates its own
 * layout, wires the points row and, under feature two, hides the PC expiry row. Callers switch
 * state with setUserUnLogin or bindUserInfo. No avatar state is kept: those two methods set the
 * avatar directly, looking the ImageView up on each call. refreshVipTexts can be called on its own
 * to update the expiry texts and the VIP icon.
 */
package cn.valnetia.gamemaster.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.freeVip.ActivityFreeVipCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.ActivityUserPointsHistory;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.bumptech.glide.Glide;
import com.dalvolin.file.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UserInfoViewNew extends LinearLayout {

    private final WeakReference<Context> contextRef;
    private final View cardView;
    private final View loginPrompt;
    private View userInfoView;
    private final TextView userNameText;
    private final TextView mobileExpireTitle;
    private final TextView mobileExpireContent;
    private final TextView pcExpireContent;
    private final View pcExpireLayout;
    private final TextView scoreText;
    private final ImageView huaweiLoginIcon;
    private final ImageView vipTypeLogo;
    private View scoreView;
    public UserInfoViewNew(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.contextRef = new WeakReference<>(context);
        LayoutInflater.from(context).inflate(R.layout.layout_vip_login_new, this);
        this.cardView = this.findViewById(R.id.relative_layout_vip);
        this.loginPrompt = this.findViewById(R.id.text_vip_login);
        this.userInfoView = this.findViewById(R.id.view_user_info);
        this.userNameText = (TextView)this.findViewById(R.id.text_user);
        this.mobileExpireTitle = (TextView)this.findViewById(R.id.mobile_vip_expire_time_title);
        this.mobileExpireContent = (TextView)this.findViewById(R.id.mobile_vip_expire_time_content);
        this.pcExpireContent = (TextView)this.findViewById(R.id.pc_vip_expire_time_content);
        this.pcExpireLayout = this.findViewById(R.id.pc_vip_expireTime_layout);
        this.scoreText = (TextView)this.findViewById(R.id.text_score);
        this.huaweiLoginIcon = (ImageView)this.findViewById(R.id.img_huawei_login);
        this.vipTypeLogo = (ImageView)this.findViewById(R.id.img_vip_type_logo);
        this.scoreView = this.findViewById(R.id.view_score);
        // Opens the points history without a stats event. setUserUnLogin disables this row and
        // bindUserInfo enables it; a disabled view delivers no clicks.
        this.scoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.startActivity(context, ActivityUserPointsHistory.class);
            }
        });
        // 第二期UI要把Vip的过期时间布局合并到一起
        if (UiUtils.isFeatureTwoOn()) {
            mobileExpireTitle.setText(R.string.vip_product_tab_names);
            pcExpireLayout.setVisibility(GONE);
            View expireTime = this.findViewById(R.id.layout_expire_time);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expireTime.getLayoutParams();
            // Under feature two the expiry block gets a 30dp right margin rather than
            // UserInfoView's bottom margin. The cast assumes a RelativeLayout parent.
            params.rightMargin = DensityUtils.dpToPx(context, 30.0F);
            expireTime.setLayoutParams(params);
        }
    }

    public void setCardBg(int colorRes) {
        cardView.setBackgroundColor(colorRes);
    }

    /**
     * Logged-out state: login label and prompt, logged-out head, and dashes in every value field,
     * with the PC field reset only when its row is shown. The points row is disabled, and
     * setVipIcon hides the icon because the user is logged out.
     */
    public void setUserUnLogin(Activity activity) {
        userNameText.setText(R.string.login_register);
        huaweiLoginIcon.setVisibility(GONE);
        loginPrompt.setVisibility(VISIBLE);
        ImageView avatarImage = (ImageView) findViewById(R.id.image_user_avatar);
        avatarImage.setImageResource(R.drawable.user_card_unlogin_head);
        UserInfoView.setTextOrDash(mobileExpireContent, null);
        if (!UiUtils.isFeatureTwoOn()) {
            UserInfoView.setTextOrDash(pcExpireContent, null);
        }
        UserInfoView.setTextOrDash(scoreText, null);
        scoreView.setEnabled(false);
        UserInfoView.setVipIcon(vipTypeLogo, false);
        // The listener uses the passed activity. It resets the account prompt, reports the account
        // click, then reports the login route with login_path chosen by activity type; other types
        // report an empty map. bindUserInfo clears this listener.
        if (activity != null) {
            userInfoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountGate.resetPrompt(activity);
                    StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.PAGE_ACCOUNT_CLICK);
                    Map<String, String> params = new HashMap<>();
                    if (activity instanceof ActivityMain || activity instanceof ActivityVip) {
                        params.put("login_path", "vip_login");
                    } else if (activity instanceof ActivityFreeVipCenter) {
                        params.put("login_path", "incentive_video_login");
                    }
                    StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, params);
                }
            });
        }
    }

    /**
     * Returns before touching any view when the profile is null or UiUtils reports the activity
     * gone. The Glide request below is built from that activity's application context.
     */
    public void bindUserInfo(UserProfile userProfile, Activity activity) {
        if (userProfile == null) {
            return;
        }
        if (UiUtils.isActivityGone(activity)) {
            return;
        }

        // The Huawei icon is only shown here; only setUserUnLogin hides it.
        if (userProfile.getThirdPartType() == LoginPlatform.HUAWEI) {
            huaweiLoginIcon.setVisibility(VISIBLE);
        }
        loginPrompt.setVisibility(GONE);
        bindUserName(userProfile);

        userInfoView.setOnClickListener(null); // 取消设置上一状态（未登录）监听器
        // The points row is enabled after login.
        scoreView.setEnabled(true);

        ImageView avatarImage = (ImageView) findViewById(R.id.image_user_avatar);
        Bitmap avatarBitmap = userProfile.getAvatarBitmap();   // 显示用户头像
        // Same precedence as UserInfoView.setUserAvatar: the channel URL through Glide, then the
        // profile bitmap, both only with feature two off. Otherwise setDefaultAvatar picks a head
        // from the current VIP state rather than from a passed flag.
        if (UserProfile.getChannel() != null && !UserProfile.getChannel().isEmpty()
                && !UiUtils.isFeatureTwoOn()) {
            ((com.bumptech.glide.RequestBuilder<?>) Glide.with(activity.getApplicationContext())
                    .asDrawable()
                    .load(UserProfile.getChannel())
                    .placeholder(R.drawable.user_card_unlogin_head))
                    .into(avatarImage);
        } else if(avatarBitmap != null && !UiUtils.isFeatureTwoOn()) {
            avatarImage.setImageBitmap(avatarBitmap);
        } else {
            setDefaultAvatar(avatarImage);    // 如头像为空显示默认头像
        }
        // Expiry texts and the VIP icon are refreshed after the login-only views are set.
        refreshVipTexts();
        UserInfoView.setTextOrDash(scoreText, String.format("%d", userProfile.getScore()));
    }

    /**
     * 刷新 VIP 有效期的显示
     */
    public void refreshVipTexts() {
        // Unlike UserInfoView, the short expired strings are passed even when logged out. Example:
        // logged out with an empty getAccelExpiredTime() gives trafficExpired false but an empty
        // time, so the short expired string is shown rather than '  --'.
        if (UserIdentifier.VipState.VIP_NO_ACTIVATED.equals(UserIdentifier.getVipStatus())) {
            UserInfoView.setTextOrDash(mobileExpireContent, getContext().getString(R.string.user_info_card_vip_not_activated_short));
        } else {
            boolean trafficExpired = AccountManager.isLoggedIn() && UserIdentifier.VipState.VIP_EXPIRED.equals(UserIdentifier.getVipStatus());
            UserInfoView.setExpireText(trafficExpired, mobileExpireContent, UserIdentifier.getAccelExpiredTime(), getContext().getString(R.string.user_info_card_vip_expired_short));
        }
        boolean vipExpired = isVipExpired();
        // 二期版本不显示
        if (!UiUtils.isFeatureTwoOn()) {
            UserInfoView.setExpireText(vipExpired, pcExpireContent, UserIdentifier.getPcInternationalExpiry(), getContext().getString(R.string.user_info_card_svip_expired_short));
        }
        // setVipIcon hides the icon whenever the user is logged out, whatever flag is passed.
        UserInfoView.setVipIcon(vipTypeLogo, UserIdentifier.isVipOrFree());
    }

    /**
     * VIP 是否过期
     */
    private boolean isVipExpired() {
        // Same rule as UserInfoView.isVipExpired: logged in and the expiry-derived status is
        // VIP_EXPIRED.
        return AccountManager.isLoggedIn() && UserIdentifier.VipState.VIP_EXPIRED.equals(UserIdentifier.getVipStatusFromExpiry());
    }

    public void setScore(int score) {
        // Formatting an int is never empty, so the dash never appears from this call.
        UserInfoView.setTextOrDash(scoreText, String.format("%d", score));
    }

    /**
     * 设置默认显示用户头像
     */
    private void setDefaultAvatar(ImageView avatarImage) {
        // VIP or free-VIP users get the VIP head; everyone else gets the logged-in head.
        avatarImage.setImageResource(UserIdentifier.isVipOrFree() ? R.drawable.user_card_vip_head
                : R.drawable.user_card_login_head);
    }

    private void bindUserName(@NonNull UserProfile userProfile) {
        // Same name precedence as UserInfoView.bindUserName. When no source applies, the text is
        // left as it was.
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
