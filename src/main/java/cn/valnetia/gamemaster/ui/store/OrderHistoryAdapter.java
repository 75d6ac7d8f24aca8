/*
 * Adapts a list of OrderDetail objects to order-history rows. getItemView inflates a row once,
 * caches its text views in an OrderItemHolder stored as the view's tag, and rebinds that holder
 * when the row is recycled. bind formats the order id, date, description, payment type and a
 * two-colour status line, and statusColor picks the status colour from the numeric status.
 */
package cn.valnetia.gamemaster.ui.store;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.pay.model.OrderDetail;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class OrderHistoryAdapter extends LoadMoreAdapter<OrderDetail> {
    /**
     * Application context taken from the one passed in, used for the pay-type and status strings.
     */
    private final Context appContext;

    OrderHistoryAdapter(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    public View getItemView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        OrderItemHolder holder;
        // A new row stores its holder as the tag; a recycled row reuses it, so the five
        // findViewById lookups run once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_order, parent, false);
            holder = new OrderItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderItemHolder) convertView.getTag();
        }
        OrderDetail item = getItem(position);
        // A missing item yields null, even if a row view was just inflated.
        if (item == null) {
            return null;
        }
        holder.bind(item);
        return convertView;
    }


    private final class OrderItemHolder {

        private TextView orderIdView;
        private TextView orderTimeView;
        private TextView nameView;
        private TextView payTypeView;
        private TextView stateView;

        OrderItemHolder(@NonNull View root) {
            this.orderIdView = (TextView) root.findViewById(R.id.text_order_id);
            this.orderTimeView = (TextView) root.findViewById(R.id.text_order_time);
            this.nameView = (TextView) root.findViewById(R.id.text_name);
            this.payTypeView = (TextView) root.findViewById(R.id.text_pay_type);
            this.stateView = (TextView) root.findViewById(R.id.text_state);
        }

        void bind(@Nullable OrderDetail data) {
            if (data == null) {
                return;
            }
            StringBuilder sb = new StringBuilder().append(UiUtils.getStringRes(null, R.string.order_code));
            String dataOrderId = data.getOrderId();
            // Ids longer than 8 characters are cut to their first 8, so "ABCDEFGHIJ" shows
            // "ABCDEFGH"; shorter ids appear whole.
            sb.append(dataOrderId.length() > 8 ? dataOrderId.substring(0, 8) : dataOrderId);
            orderIdView.setText(sb.toString());

            String createOrderTime = data.getCreateTime();
            if (createOrderTime != null) {
                // Only the text before the first space is shown, so "X Y" shows "X". A string of
                // only spaces splits to an empty array, which is why the length is checked.
                String[] split = createOrderTime.split(" ");
                if (split.length > 0) {
                    orderTimeView.setText(split[0]);
                }
            }

            String type = UiUtils.getStringRes(null, R.string.order_type);
            String description = data.getDescription();
            nameView.setText(type + description);
            String strPayType = appContext.getString(R.string.order_pay);
            String payTypeStr = OrderDetail.payType(appContext, data.getPayType());
            payTypeView.setText(strPayType + payTypeStr);

            // Cleared first because the two spans below are appended; otherwise a recycled row
            // would keep the previous order's status.
            stateView.setText(null);
            Resources res = AppMain.getContext().getResources();

            // The label uses a fixed colour, and the status text uses the colour chosen by
            // statusColor.
            int text1Color = res.getColor(R.color.color_game_7);
            int text2Color = statusColor(data.getStatus());
            SpannableString text1Str = new SpannableString(UiUtils.getStringRes(null, R.string.order_pay_result));
            text1Str.setSpan(new ForegroundColorSpan(text1Color), 0, text1Str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stateView.append(text1Str);
            SpannableString text2Str = new SpannableString(OrderDetail.orderState(appContext, data.getStatus()));
            text2Str.setSpan(new ForegroundColorSpan(text2Color), 0, text2Str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stateView.append(text2Str);
        }

    }

    /**
     * Maps status codes to colours: 1 uses color_game_11, 2 and 5 the paying colour, 3 and 6 the
     * success colour, and any other value, such as 0 or 4, the failed colour.
     */
    private static int statusColor(int status) {
        Context context = AppMain.getContext();
        switch (status) {
            case 1:
                return ContextCompat.getColor(context, R.color.color_game_11);
            case 2:
            case 5:
                return ContextCompat.getColor(context, R.color.order_status_paying);
            case 3:
            case 6:
                return ContextCompat.getColor(context, R.color.order_status_success);
            default:
                return ContextCompat.getColor(context, R.color.order_status_failed);
        }
    }


}
