/*
 * Shows VIP products as selectable cards in a RecyclerView, keeps one card selected, and draws
 * each card's price, label and original-price row from the login state, discount flags and an
 * auto-renew toggle. setProducts swaps the list and picks a default selection. A click reports a
 * statistics event, moves the selection, rebinds only the old and new cards through refreshItem,
 * and passes the product flag to the listener. The nested view holder does all rendering and
 * number formatting.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.AccelerateStatistics;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.pay.model.AppClientParas;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.ProductPagerAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

public class VipProductAdapter extends RecyclerView.Adapter<VipProductAdapter.VipProductViewHolder> {

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Index of the highlighted card, or NO_POSITION when the list is empty; kept in step with
     * selectedProductId so a new list can restore the same choice.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Last selection before the current one, kept so its card can be redrawn as unselected.
     */
    private int previousPosition = RecyclerView.NO_POSITION;
    /**
     * Optional; a null listener is skipped on click.
     */
    private FragmentVip.VipTabListener selectListener;

    /**
     * Starts empty rather than null, so getItemCount and the bounds checks work before setProducts
     * is called.
     */
    @NonNull
    private List<ProductDetail> products = new ArrayList<>(4);

    private int userType;
    private boolean autoRenewEnabled;
    /**
     * Survives setProducts calls and is checked first by findDefaultPosition, so a reloaded list
     * keeps the user's choice.
     */
    private String selectedProductId;

    public VipProductAdapter(Context context, RecyclerView recyclerView, int userType) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.userType = userType;
    }

    public void setSelectListener(FragmentVip.VipTabListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * The selection is recomputed before notifyDataSetChanged so rebound cards see the new
     * selectedPosition; an empty list gives NO_POSITION but leaves the old selectedProductId in
     * place.
     */
    public void setProducts(@NonNull List<ProductDetail> products) {
        this.products = products;
        selectedPosition = findDefaultPosition();
        if (selectedPosition != RecyclerView.NO_POSITION) {
            selectedProductId = products.get(selectedPosition).getProductId();
        }
        notifyDataSetChanged();
    }

    /**
     * A stored id takes precedence, and if it is not found the flag search is skipped and index 0
     * is used. With no stored id, each item is tested for flag 2 and 111 in turn, so flags [0,
     * 111, 2] give 1, not 2.
     */
    private int findDefaultPosition() {
        boolean hasSelected = !TextUtils.isEmpty(selectedProductId);
        for (int i = 0; i < products.size(); i++) {
            ProductDetail product = products.get(i);
            if (hasSelected) {
                if (selectedProductId.equals(product.getProductId())) {
                    return i;
                }
            } else {
                if (2 == product.getFlag()) {
                    return i;
                }
                if (111 == product.getFlag()) {
                    return i;
                }
            }
        }

        return products.isEmpty() ? RecyclerView.NO_POSITION : 0;
    }

    /**
     * The range check drops NO_POSITION, which getAdapterPosition can return for a holder being
     * removed. State is updated before the redraws so bind sees the new selectedPosition; clicking
     * the selected card redraws the same item twice.
     */
    private void selectPosition(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            if (selectedPosition != RecyclerView.NO_POSITION) {
                previousPosition = selectedPosition;
            }
            selectedPosition = pos;
            selectedProductId = products.get(pos).getProductId();
            if (previousPosition != RecyclerView.NO_POSITION) {
                refreshItem(previousPosition);
            }
            refreshItem(selectedPosition);
        }
    }

    /**
     * products.get runs before the holder check, so pos must be a valid index. A card off screen
     * has no holder and is skipped; onBindViewHolder draws its state when it scrolls in.
     */
    private void refreshItem(int pos) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
        ProductDetail product = products.get(pos);
        if (holder != null && holder instanceof VipProductViewHolder) {
            ((VipProductViewHolder) holder).bind(product, selectedPosition == pos, autoRenewEnabled);
        }

    }

    @NonNull
    @Override
    public VipProductViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView
        // attaches the view itself.
        View wrapView = LayoutInflater.from(context).inflate(R.layout.item_single_product, parent, false);
        return new VipProductViewHolder(context, wrapView);
    }

    @Override
    public void onBindViewHolder(@NonNull final VipProductViewHolder holder, int position) {
        if (position >= 0 && position < products.size()) {
            final ProductDetail detail = products.get(position);
            // The listener is set again on each bind so it captures this position's product.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag uses autoRenewEnabled as it is at click time, and the position is
                    // read from the holder then, since items may have moved since binding.
                    int pdtFlag = ProductPagerAdapter.getProductFlag(detail, autoRenewEnabled);
                    int pos = holder.getAdapterPosition();
                    // 记录服务包选择率
                    AccelerateStatistics.reportPurchase(context, null, toUserType(userType), pdtFlag, StatReporter.StatEvent.SERVICE_PACKAGE_CLICK);
                    selectPosition(pos);
                    if (selectListener != null) {
                        selectListener.updateBuyButton(pdtFlag);
                    }
                }
            });
            // The selected look comes from comparing this position with selectedPosition.
            holder.bind(detail, selectedPosition == position, autoRenewEnabled);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Only the first auto-renew product is redrawn, because bind reads autoRenewEnabled only for
     * auto-renew products.
     */
    public void setAutoRenewEnabled(boolean enabled) {
        autoRenewEnabled = enabled;
        int pos = findHuaweiAutoRenewIndex();
        if (pos >= 0) {
            refreshItem(pos);
        }
    }


    /**
     * Returns -1 when no product is an auto-renew one.
     */
    private int findHuaweiAutoRenewIndex() {
        int index = -1;
        for (int i = 0; i < products.size(); i++) {
            ProductDetail detail = products.get(i);
            if (detail.isHuaweiAutoRenew()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns null when nothing is selected, such as for an empty list.
     */
    public ProductDetail getSelectedProduct() {
        if (selectedPosition >= 0 && selectedPosition < products.size()) {
            return products.get(selectedPosition);
        }
        return null;
    }

    /**
     * Caches the card's views once so bind can restyle them on each recycle.
     */
    static class VipProductViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, discountLabel, discountPriceView, rmbSymbolView, originPriceView;
        View container, mainLayout;

        private Context context;

        VipProductViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;
            container = itemView.findViewById(R.id.vip_product_container);
            mainLayout = itemView.findViewById(R.id.vip_product_main_layout);
            nameView = itemView.findViewById(R.id.text_vip_name);
            discountLabel = itemView.findViewById(R.id.vip_discount_label);
            discountPriceView = itemView.findViewById(R.id.text_vip_discount_price);
            rmbSymbolView = itemView.findViewById(R.id.text_discount_price_rmb_symbol);
            originPriceView = itemView.findViewById(R.id.text_vip_origin_price);
        }

        /**
         * The selected or unselected colours are set first on every bind. An auto-renew product
         * with the toggle on is handed to bindHuaweiAutoRenew and returns early. Otherwise one of
         * four branches runs, chosen by login state and isDiscount, and each sets the label and
         * original-price visibility itself.
         */
        private void bind(@NonNull ProductDetail product, boolean selected, boolean autoRenewEnabled) {
            mainLayout.setBackgroundResource(
                    selected ? R.drawable.shape_vip_product_new_selected : R.drawable.shape_vip_product_not_selected_bg);
            discountPriceView.setTextColor(context.getResources()
                    .getColor(selected ? R.color.user_info_view_vip_text_color : R.color.snack_bar_red));
            rmbSymbolView.setTextColor(context.getResources().getColor(!selected ? R.color.snack_bar_red : R.color.user_info_view_vip_text_color));
            if(UiUtils.isFeatureTwoOn()){
                rmbSymbolView.setText(context.getString(R.string.google_price_symbol));
            }
            originPriceView.setTextColor(
                    context.getResources().getColor(selected ? R.color.selected_product_discount_price_color : R.color.color_light_gray));

            nameView.setText(product.getDescription());
            if (product.isHuaweiAutoRenew() && autoRenewEnabled) {
                bindHuaweiAutoRenew(product);
                return;
            }

            // A server label is used only when it is non-null and at most 5 characters; a
            // 3-character label is shown, and a 6-character one falls back to the default label or
            // to hiding the label.
            boolean configLabel = product.getAppClientParas() != null && product.getAppClientParas().getLabelText() != null
                    && product.getAppClientParas().getLabelText().length() <= 5;

            /**
             * 未登陆并且可享受折扣
             */
            if (AccountManager.isLoggedIn() == false && product.isDiscount()) {
                // Not logged in with a discount: the discount price is shown and the
                // original-price row is hidden.
                originPriceView.setVisibility(View.INVISIBLE);
                discountLabel.setVisibility(View.VISIBLE);
                discountPriceView.setText(formatPrice(product.getDiscountPrice()));
                if (configLabel) {
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else {
                    discountLabel.setText(context.getString(R.string.discount_for_logined));
                }
                /**
                 * 未登陆并且没有折扣
                 */
            } else if (AccountManager.isLoggedIn() == false) {
                // Not logged in without a discount: the regular price is shown, and the label
                // appears only if a server label qualifies.
                if (configLabel) {
                    discountLabel.setVisibility(View.VISIBLE);
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else {
                    discountLabel.setVisibility(View.INVISIBLE);
                }
                originPriceView.setVisibility(View.INVISIBLE);
                discountPriceView.setText(formatPrice(product.getPrice()));
                /**
                 * 已登陆并且可以享受折扣
                 */
            } else if (product.isDiscount()) {
                discountLabel.setVisibility(View.VISIBLE);
                discountPriceView.setVisibility(View.VISIBLE);
                originPriceView.setVisibility(View.VISIBLE);
                // When any of these three checks is true, the regular price is shown and the label
                // below is worked out from it, so the two agree. With origin 30, price 25 and
                // discount price 20, the card shows 25 and a saving of 5; otherwise it shows 20
                // and a saving of 10.
                if (GooglePay.isFeatureTwoOn() || UserIdentifier.canAccelerate() || UserIdentifier.hasContractDiscount()) {
                    discountPriceView.setText(formatPrice(product.getPrice()));
                } else {
                    discountPriceView.setText(formatPrice(product.getDiscountPrice()));
                }
                // false turns the strike-through on, so the original price appears crossed out.
                setOriginPriceStrike(false);
                originPriceView.setText(formatPrice(product.getOriginPrice()));
                if (configLabel) {
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else if (GooglePay.isFeatureTwoOn() || UserIdentifier.canAccelerate() || UserIdentifier.hasContractDiscount()) {
                    float discount = product.getOriginPrice() - product.getPrice();
                    discountLabel.setText(formatDiscount(discount));
                } else {
                    float discount = product.getOriginPrice() - product.getDiscountPrice();
                    discountLabel.setText(formatDiscount(discount));
                }
                /**
                 * 已登陆但不可以享受折扣
                 */
            } else {
                // Logged in without a discount: only the regular price is shown.
                if (configLabel) {
                    discountLabel.setVisibility(View.VISIBLE);
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else {
                    discountLabel.setVisibility(View.INVISIBLE);
                }
                originPriceView.setVisibility(View.INVISIBLE);
                discountPriceView.setText(formatPrice(product.getPrice()));
            }
        }

        private void bindHuaweiAutoRenew(ProductDetail product) {
            // The contract price is the main figure in all three branches below.
            discountPriceView.setText(formatPrice(product.getContractPrice()));

            boolean configLabel = product.getAppClientParas() != null && product.getAppClientParas().getLabelText() != null
                    && product.getAppClientParas().getLabelText().length() <= 5;
            /**
             * 未登陆
             */
            if (AccountManager.isLoggedIn() == false) {
                // Not logged in: the label is shown unless a contract discount applies and there
                // is no server label.
                if (!UserIdentifier.hasContractDiscount() || configLabel) {
                    discountLabel.setVisibility(View.VISIBLE);
                    if (configLabel) {
                        discountLabel.setText(product.getAppClientParas().getLabelText());
                    } else {
                        discountLabel.setText(context.getString(R.string.discount_for_logined));
                    }
                } else {
                    discountLabel.setVisibility(View.INVISIBLE);
                }
                /**
                 * 已登陆但是不可以享受折扣
                 */
            } else if (UserIdentifier.hasContractDiscount()) {
                // When hasContractDiscount is true here, only the contract price is shown and the
                // original-price row is hidden.
                if (configLabel) {
                    discountLabel.setVisibility(View.VISIBLE);
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else {
                    discountLabel.setVisibility(View.INVISIBLE);
                }
                originPriceView.setVisibility(View.INVISIBLE);
                /**
                 * 已登陆并且可以享受折扣
                 */
            } else {
                // Otherwise the label is the saving worked out as origin minus contract discount
                // price, and the original row shows a text prefix plus that contract discount
                // price without strike-through. With origin 30 and contract discount price 18, the
                // label gets 12.
                discountLabel.setVisibility(View.VISIBLE);
                if (configLabel) {
                    discountLabel.setText(product.getAppClientParas().getLabelText());
                } else {
                    discountLabel.setText(formatDiscount(product.getOriginPrice() - product.getcontractDiscountPrice()));
                }
                originPriceView.setVisibility(View.VISIBLE);
                setOriginPriceStrike(true);
                String autoMoneyTxt = context.getString(R.string.text_vip_huawei_auto_money) +
                        formatPrice(product.getcontractDiscountPrice());
                originPriceView.setText(autoMoneyTxt);
            }
        }

        /**
         * 设置原价的删除线
         *
         * @param show 为 true 时去掉删除线，为 false 时显示删除线
         */
        private void setOriginPriceStrike(boolean show) {
            // Clearing keeps the view's other paint flags, while setting replaces every flag with
            // strike-through plus anti-alias.
            if (show) {
                originPriceView.setPaintFlags(originPriceView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                originPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
        }

        /**
         * 当折扣的金额是整数时，不显示小数位，否则按带小数的格式显示。
         */
        private String formatDiscount(float discount) {
            // The cast truncates, so a zero remainder means a whole amount. 12.0 passes the int 12
            // to the no-decimals resource, and 12.5 passes the float to the decimal resource.
            int discountInt = (int) discount;
            if (discount - (float) discountInt == 0) {
                int resID = UiUtils.isFeatureTwoOn() ? R.string.google_discount_price_no_decimals : R.string.discount_price_no_decimals;
                return String.format(context.getString(resID), discountInt);
            } else {
                int resID = UiUtils.isFeatureTwoOn() ? R.string.google_discount_price: R.string.discount_price;
                return String.format(context.getString(resID), discount);
            }
        }

        /**
         * 当价格是整数时，不显示小数位，否则显示两位小数点。
         */
        private String formatPrice(float price) {
            // 25.0 gives "25" and 19.9 gives "19.90". String.format uses the default locale, so
            // the decimal separator follows it.
            int priceInt = (int) price;
            if (price - (float) priceInt == 0) {
                return String.format("%d", priceInt);
            } else {
                return String.format("%.2f", price);
            }
         }
    }

    /**
     * 0 maps to VIP and any other value maps to SVIP.
     */
    private static AppClientParas.UserType toUserType(int type) {
        return type == 0 ? AppClientParas.UserType.VIP : AppClientParas.UserType.SVIP;
    }
}
