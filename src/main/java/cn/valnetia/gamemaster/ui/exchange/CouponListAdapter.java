/*
 * Feeds AppCoupon items into a list. It inflates item_exchange_goods rows and keeps their views in
 * a CouponViewHolder stored as the row tag. Each bind styles the row by type: type 2 gets a
 * highlight color and a visible new flag, and all other types get the default color and a hidden
 * flag. It then fills the points, name, description and icon. A row click reports the week-card
 * stat and then either starts ActivityGoodsDiscription for a result with the coupon id or shows
 * the login prompt. The constructor casts its context to Activity, so the adapter needs an
 * Activity context.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Map;

/**
 * Adapter for the list of exchangeable coupons.
 */
public class CouponListAdapter extends LoadMoreAdapter<AppCoupon> {

    /**
     * Used to start the detail page for a result and to host the login dialog.
     */
    private Activity activity;

    /**
     * Shared by all rows: icon_present while loading and on failure, memory caching, and corners
     * rounded with radius 20.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_present)
            .showImageOnFail(R.drawable.icon_present)
            .cacheInMemory(true)
            .displayer(new RoundedBitmapDisplayer(20))
            .build();

    public CouponListAdapter(Context context) {
        super(context);
        activity = (Activity) context;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {

        CouponViewHolder holder;

        // A recycled row reuses the holder stored in its tag instead of searching for the views
        // again.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_exchange_goods, parent, false);
            holder = new CouponViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }

        final AppCoupon coupon = getItem(position);
        // A null item leaves a recycled row with the content and click listener from its previous
        // bind.
        if (coupon != null) {
            holder.bind(coupon, convertView, parent);
        }

        return convertView;
    }

    static boolean isNormalType(int couponType) {
        return couponType == 0;
    }

    private static boolean isVipType(int couponType) {
        return couponType == 2;
    }

    private final class CouponViewHolder {

        private final View itemView;
        private final TextView pointsView;
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView reasonView;
        private final View newFlagView;

        public CouponViewHolder(View itemView) {
            this.itemView = itemView;
            pointsView = (TextView) itemView.findViewById(R.id.text_exchange_points);
            iconView = (ImageView) itemView.findViewById(R.id.image_icon);
            nameView = (TextView) itemView.findViewById(R.id.text_name);
            reasonView = (TextView) itemView.findViewById(R.id.text_recommend_reason);
            newFlagView = itemView.findViewById(R.id.newFlag);
        }

        public void bind(AppCoupon coupon, View convertView, ViewGroup parent) {

            // The listener is set again on every bind because rows are recycled and must open the
            // coupon now shown.
            setClickAction(parent, convertView, coupon);

            // Every type other than 2 goes through bindNormal, not only type 0.
            if (isVipType(coupon.getCouponType())) {
                bindHighlighted(coupon, ContextCompat.getColor(AppMain.getContext(), R.color.color_game_17), View.VISIBLE);
            } else {
                bindNormal(coupon);
            }
        }

        private void bindNormal(AppCoupon coupon) {
            pointsView.setTextColor(ContextCompat.getColor(AppMain.getContext(), R.color.color_game_6));
            newFlagView.setVisibility(View.INVISIBLE);
            bindText(coupon);
        }

        private void bindHighlighted(AppCoupon coupon, int color, int visibility) {
            pointsView.setTextColor(color);
            newFlagView.setVisibility(visibility);
            bindText(coupon);
        }

        /**
         * couponId and item are captured at bind time, so the click opens the coupon bound when
         * the row was last filled.
         */
        private void setClickAction(final ViewGroup parent, View convertView, AppCoupon coupon) {
            final String couponId = coupon.getCouponId();
            final AppCoupon item = coupon;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        Map keyValueMap = item.getAppClientParas();
                        if (keyValueMap != null) {
                            Object vipCardType = keyValueMap.get("key_vip_card_type");
                            // 负责处理礼包兑换页面中会员包周卡的点击事件
                            if ("vip_card_week".equals(vipCardType)) {
                                StatReporter.reportEvent(parent.getContext(), StatEvent.PAGE_INTEGRALEXCHANGE_WEEKCARD_EXCHANGE_CLICK);
                            }
                        }
                    }
                    if (AccountManager.isLoggedIn()) {
                        Context context = parent.getContext();
                        Intent intent = new Intent(context, ActivityGoodsDiscription.class);
                        intent.putExtra("couponId", couponId);
                        // Uses request code 1. The detail page sets result 2 after a week-card
                        // exchange and RESULT_FIRST_USER on some exchange errors.
                        activity.startActivityForResult(intent, 1);
                    } else {
                        UiUtils.showLoginDialogWithText(activity, UiUtils.getStringRes(null, R.string.goods_exchange_need_login), null);
                    }
                }
            });
        }

        /**
         * The name is set only when it is non-empty, so a recycled row keeps the previous name.
         * Newlines in the description become commas before HTML rendering, so "a\nb" shows as
         * "a,b". An empty description clears the view.
         */
        private void bindText(AppCoupon coupon) {
            pointsView.setText(String.valueOf(coupon.getNeedPoints()));
            if (!TextUtils.isEmpty(coupon.getCouponName())) {
                nameView.setText(coupon.getCouponName());
            }
            String couponDescription = coupon.getCouponDescription();
            if (!TextUtils.isEmpty(couponDescription)) {
                String couponDescriptionNew = couponDescription.replaceAll("\n", ",");
                reasonView.setClickable(true);
                reasonView.setMovementMethod(LinkMovementMethod.getInstance());
                reasonView.setText(Html.fromHtml(couponDescriptionNew));
            } else {
                reasonView.setText("");
            }
            String url = coupon.getCouponIconUrl();
            // Universal Image Loader's displayImage throws IllegalStateException when the loader
            // has not been initialised. The exception is only printed and the icon is left
            // unchanged.
            try {
                ImageLoader.getInstance().displayImage(url, iconView, imageOptions);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
