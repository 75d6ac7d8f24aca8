/*
 * Adapts exchange records to list rows in one of two layouts: a compact row with only icon and
 * name when the record has no game name, or a full row with exchange time, validity period and a
 * copyable code. getItemView wraps the recycled view in an ItemHolder or FlowItemHolder, which
 * decides whether the view can be reused or a new one must be inflated. The RecordHolder stored in
 * the view's tag then binds the record. RecordHolder.hasStableIds returns true only for the
 * compact holder, and that is how a recycled view's layout kind is recognized. The full holder
 * greys out codes whose validity range does not contain the server time.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.ExchangeRecord;
import cn.valnetia.gamemaster.bean.TimeRange;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 兑换记录列表适配器。
 *
 */
public class ExchangeHistoryAdapter extends LoadMoreAdapter<ExchangeRecord> {
    /** 礼包图标的显示选项。 */
    private DisplayImageOptions options;


    @Override
    public long getItemId(int position) {
        // Item IDs come from the create time, or from the parsed timestamp when the create time is
        // 0. For example, create time 0 with timestamp "12345" gives 12345. A null item, an
        // unparsable or null timestamp, or a result of 0 gives -1.
        ExchangeRecord data = getItem(position);
        if(data == null){
            return -1;
        }
        long stableId;
        try {
            stableId = data.getCreateTime();
            if (stableId == 0){
                stableId = Long.parseLong(data.getTimestamp());
            }
        } catch(NumberFormatException e) {
            stableId = -1;
        }
        if(stableId != 0){
            return stableId;
        }else {
            return -1;
        }
    }

    public ExchangeHistoryAdapter(Context context) {
        super(context);
        // The image loader must be configured before the holders call ImageLoader.getInstance().
        AppInitializer.initImageLoader(context);

        // 礼物图片显示为圆角
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_present)
                .showImageOnFail(R.drawable.icon_present)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        ExchangeRecord data = getItem(position);
        if(data == null){
            // For a missing record, the recycled view is returned unchanged, which may be null.
            return view;
        }

        RecordHolder recordHolder;
        ItemHolder itemHolder;
        String gameName = data.getGameName();
        // Without a recycled view, a plain ItemHolder always inflates. With one, its tag must be
        // the RecordHolder set during inflation so that FlowItemHolder can decide whether to reuse
        // it.
        if(view == null){
            itemHolder = new ItemHolder(null,parent,null,gameName);
        }else {
            recordHolder = (RecordHolder)view.getTag();
            itemHolder = new FlowItemHolder(view,parent,recordHolder,gameName);
        }
        itemHolder.bind();
        // The record is bound on every call, whether the holder was reused or newly inflated.
        itemHolder.getHolder().bindRecord(data,parent);

        return itemHolder.getItemView();
    }

    private View inflateView(ViewGroup parent, int resId){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the list attaches the returned row itself.
        View view = inflater.inflate(resId, parent, false);
        return view;
    }



    private class ItemHolder {
        protected View itemView;
        protected ViewGroup parent;
        protected RecordHolder holder;
        protected String gameName;

        public ItemHolder(View itemView,ViewGroup parent, RecordHolder holder,String gameName){
            this.itemView = itemView;
            this.parent = parent;
            this.holder = holder;
            this.gameName = gameName;
        }

        public View getItemView(){
            return itemView;
        }

        public RecordHolder getHolder(){
            return holder;
        }

        public void bind(){
            // An empty game name selects the compact layout; any other name selects the full
            // layout.
            if(TextUtils.isEmpty(gameName)){
                inflateFlowLayout();
            }else{
                inflateLayout();
            }
        }

        protected void inflateFlowLayout() {
            itemView = inflateView(parent,R.layout.item_exchange_history_flow);
            holder = new CompactItemHolder(itemView);
            // The holder is stored as the tag so a recycled row can hand it back in getItemView.
            itemView.setTag(holder);
        }

        protected void inflateLayout(){
            itemView = inflateView(parent,R.layout.item_exchange_history);
            holder = new FullItemHolder(itemView);
            itemView.setTag(holder);
        }
    }

    private class FlowItemHolder extends ItemHolder{

        public FlowItemHolder(View itemView,ViewGroup parent, RecordHolder holder,String gameName){
            super(itemView,parent,holder,gameName);
        }

        @Override
        public void bind(){
            // A compact holder reports true from hasStableIds. So an empty game name on a recycled
            // full row reinflates compact, and a non-empty name on a recycled compact row
            // reinflates full. Otherwise the recycled view and holder are kept.
            if(TextUtils.isEmpty(gameName)){
                if(!holder.hasStableIds()){
                    inflateFlowLayout();
                }
            }else{
                if(holder.hasStableIds()){
                    inflateLayout();
                }
            }
        }
    }

    /**
     * 每种样式的 ViewHolder 从这里继承
     */
    private static abstract class RecordHolder {
        /**
         * 将兑换记录绑定到 item 的子控件上。
         */
        public abstract void bindRecord(ExchangeRecord record, ViewGroup parent);

        /**
         * Subclasses that do not override this count as full-layout holders when a row is
         * recycled.
         */
        public boolean hasStableIds(){
            return false;
        }
    }

    /**
     * 精简样式的 ViewHolder，只显示图标和名称。
     */
    private static final class CompactItemHolder extends RecordHolder {
        private final ImageView iconView;
        private final TextView nameView;

        public CompactItemHolder(View rootView) {
            iconView = (ImageView) rootView.findViewById(R.id.image_icon);
            nameView = (TextView) rootView.findViewById(R.id.text_name);
        }

        @Override
        public void bindRecord(ExchangeRecord record, ViewGroup parent) {
            // 显示游戏/礼包图标。
            String url = record.getGameIconUrl();
            // An empty URL or name leaves the view's current image or text untouched. The icon
            // loads with the image loader's default options, without rounding or placeholder.
            if (url != null && !"".equals(url)) {
                ImageLoader.getInstance().displayImage(url, iconView);
            }

            String couponName = record.getCouponName();
            if (couponName != null && !"".equals(couponName)) {
                nameView.setText(couponName);
            }
        }

        @Override
        public boolean hasStableIds(){
            return true;
        }
    }

    /**
     * 完整样式的 ViewHolder，显示名称、兑换时间、有效期和兑换码。
     */
    private final class FullItemHolder extends RecordHolder {
        private final View rootView;
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView exchangeTimeView;
        private final TextView usePeriodView;
        private final TextView codeView;
        private final LinearLayout bottomLayout;
        private final View separatorView;
        private final View lineView;
        public FullItemHolder(View rootView) {
            this.rootView = rootView;
            iconView = (ImageView) rootView.findViewById(R.id.image_icon);
            nameView = (TextView) rootView.findViewById(R.id.text_name);
            exchangeTimeView = (TextView) rootView.findViewById(R.id.text_exchange_time_value);
            usePeriodView = (TextView) rootView.findViewById(R.id.text_use_period_value);
            codeView = (TextView) rootView.findViewById(R.id.text_exchange_code);
            bottomLayout = (LinearLayout) rootView.findViewById(R.id.history_bottom);
            separatorView = rootView.findViewById(R.id.view_separate_line);
            lineView = rootView.findViewById(R.id.line);
        }

        @Override
        public void bindRecord(ExchangeRecord record, final ViewGroup parent) {

            String couponName = record.getCouponName();
            if (couponName != null && !"".equals(couponName)) {
                nameView.setText(couponName);
            }

            // 兑换时间
            showExchangeTime(record);

            // 有效期
            showUsePeriod(record);

            // 兑换码
            String content = record.getCouponContent();
            // The code section is shown only when the record has a code; otherwise both it and its
            // separator are hidden.
            if (!TextUtils.isEmpty(content)) {
                bottomLayout.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.VISIBLE);
                // 点击复制兑换码
                bottomLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click copies whatever codeView currently shows, trimmed, which is
                        // the code bound last.
                        String code = codeView.getText().toString().trim();
                        Context context = parent.getContext();
                        UiUtils.copyToClipboard(context, code);
                        UiUtils.showToastRes(R.string.goods_exchange_copy);
                    }
                });
                codeView.setText(content);

                // Runs after the code text is set, so the overdue colours apply to the new code.
                applyOverdueState(record, parent);
            } else {
                separatorView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }

            // 显示游戏/礼包图标。
            String url = record.getGameIconUrl();
            if (TextUtils.isEmpty(url)) {
                iconView.setImageResource(R.drawable.icon_present);
            } else {
                try{
                    // ImageLoader throws IllegalStateException when it has not been configured;
                    // here that only skips the icon.
                    ImageLoader.getInstance().displayImage(url, iconView,options);
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * 如果兑换码过期了，刷新过期界面。
         */
        private void applyOverdueState(ExchangeRecord record, ViewGroup parent) {
            // Every bind first restores the copyable look, because a recycled row may still show
            // an earlier overdue state. If the server time lies outside the inclusive use range,
            // the row is greyed out. For example, with from 100 and to 200, a server time of 250
            // is overdue while 200 is not. A non-numeric server time or a missing range keeps the
            // copyable look.
            TextView copyTextView = (TextView) rootView.findViewById(R.id.text_copy);
            copyTextView.setText(R.string.goods_exchange_copy_title);
            lineView.setVisibility(View.VISIBLE);
            copyTextView.setTextColor(0xff0a79ff);
            codeView.setTextColor(0xff181a28);
            String timeText = record.getServerTime();
            try {
                long serverTime = Long.valueOf(timeText);
                TimeRange useTime = record.getUseTime();

                if (useTime == null) {
                    return;
                }

                long from = useTime.getFrom();
                long to = useTime.getTo();
                if (serverTime < from || serverTime > to) {
                    copyTextView.setText(R.string.goods_exchange_overdue);
                    copyTextView.setTextColor(0xff97999d);
                    codeView.setTextColor(0xff97999d);
                    copyTextView.setEnabled(false);
                    lineView.setVisibility(View.GONE);
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        private void showExchangeTime(ExchangeRecord record) {
            String timestamp = record.getTimestamp();
            try {
                // A null or non-numeric timestamp leaves the previous exchange time text in place.
                long timeValue = Long.parseLong(timestamp);
                String time = TimeFormatter.formatTime(timeValue);
                exchangeTimeView.setText(time);
            } catch (NumberFormatException ignored) {
            }
        }

        private void showUsePeriod(ExchangeRecord record) {
            TimeRange time = record.getUseTime();
            if (time == null) {
                // A record without a validity range clears the text so a recycled row does not
                // show an old range.
                usePeriodView.setText("");
                return;
            }

            long from = time.getFrom();
            String fromText = TimeFormatter.formatTime(from);
            long to = time.getTo();
            String toText = TimeFormatter.formatTime(to);

            String text = UiUtils.getStringRes(null, R.string.goods_exchange_lifetime);
            // The resource template receives the formatted start and end times as its two
            // arguments.
            String displayText = String.format(text, fromText, toText);
            usePeriodView.setText(displayText);
        }
    }
}
