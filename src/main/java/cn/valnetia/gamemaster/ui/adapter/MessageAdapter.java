/*
 * Feeds a ListView with message rows showing title, comment text, read or unread icon and colour,
 * relative time and a divider. getView reuses convertView when one is given and keeps the row's
 * views in a holder stored as the view tag. The holder's bind fills all fields every time, hiding
 * the divider only on the last row. TimeFormatter turns a timestamp into text relative to now:
 * hours, minutes or seconds on the same day, resource patterns for one and two days back,
 * otherwise month and day. A null message list counts as zero rows.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.notice.NoticeManager.MessageItem;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 消息列表的数据提供者
 *
 */
@SuppressLint("DefaultLocale")
public class MessageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<MessageItem> messages;

    public MessageAdapter(Context context, List<MessageItem> messages) {
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never asked for a row.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages == null ? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        MessageViewHolder holder;
        // A new row is inflated only when there is nothing to recycle; its holder is stored in the
        // tag and read back on reuse.
        if (null == convertView) {
            view = inflater.inflate(R.layout.item_message, parent, false);
            holder = new MessageViewHolder();
            holder.flagView = view.findViewById(R.id.img_flag);
            holder.titleView = view.findViewById(R.id.text_title);
            holder.timeView = view.findViewById(R.id.text_time);
            holder.commentView = view.findViewById(R.id.text_comment);
            holder.dividerView = view.findViewById(R.id.img_divider);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MessageViewHolder) view.getTag();
        }
        // The last-row flag comes from comparing the position with the current count.
        holder.bind((MessageItem) getItem(position), (position == getCount() - 1));
        return view;
    }

    // 消息列表的items项的视图绑定器
    private static final class MessageViewHolder {
        ImageView flagView;
        TextView titleView;
        View dividerView;
        TextView timeView;
        TextView commentView;

        /**
         * 显示消息列表项的数据
         * @param item 消息数据
         * @param lastItem 是否为列表的最后一项
         */
        void bind(MessageItem item, boolean lastItem) {
            titleView.setText(item.title);
            // Type 4 shows the item's extra text; every other type shows the fixed click_to_view
            // string.
            if (4 == item.type) {
                commentView.setText(item.extra);
            } else {
                commentView.setText(R.string.click_to_view);
            }
            // Type 7 uses the announcement icon pair, other types the message pair; in both, the
            // read flag picks the old or the new icon.
            if(7 == item.type){
                flagView.setImageResource(item.isRead() ? R.drawable.old_announcement_icon : R.drawable.new_announcement_icon);
            }else{
                flagView.setImageResource(item.isRead() ? R.drawable.old_message_icon : R.drawable.new_message_icon);
            }
            // The title colour is set in both states, so a recycled row never keeps the colour of
            // its previous message.
            titleView.setTextColor(
                    titleView.getResources().getColor(item.isRead() ? R.color.item_text_readed_color : R.color.item_text_no_read_color));
            this.timeView.setText(TimeFormatter.formatRelative(item.time));
            dividerView.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        }
    }

    /** 时间格式化器 */
    private static class TimeFormatter {

        /**
         * 格式化一个日历时间，返回日期字符串，格式"MM-dd"
         *
         * @param calendar 日历
         * @return 格式化后的字符串
         */
        private static String formatMonthDay(Calendar calendar) {
            return formatWithPattern(calendar, "MM-dd");
        }

        /**
         * 根据指定pattern格式化一个日历时间，返回日期时间字符串
         *
         * @param calendar 日历
         * @return 格式化后的字符串
         */
        private static String formatWithPattern(Calendar calendar, String pattern) {
            // A new SimpleDateFormat is created for each call with the default locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            return format.format(calendar.getTime());
        }

        /** 格式化日历时间 */
        @SuppressLint("DefaultLocale")
        public static String formatRelative(long timeStamp) {
            Calendar calendar = CalendarUtils.calendarFromMillis(timeStamp);

            long nowstamp = System.currentTimeMillis();
            // A timestamp equal to or later than now skips the relative forms and shows month-day.
            if (nowstamp <= timeStamp) { // 时间不早于当前时间，直接显示月日
                return formatMonthDay(calendar);
            }

            // 算出timeStamp和今天相差的日子
            int daysOffToday = CalendarUtils.todayDayNumber() - CalendarUtils.dayNumberOf(calendar);

            // A day offset of 0 means the same calendar day, as numbered by CalendarUtils.
            if (daysOffToday == 0) {
                // Example: 5,400,000 ms ago gives 5,400,000 / 3600 / 1000 = 1 into the hour text;
                // 150,000 ms falls through to the minute branch with 2.
                final long msOff = nowstamp - timeStamp;

                // 1小时及以上
                if (msOff >= 3600L * 1000L) {
                    return String.format(UiUtils.getStringRes(null, R.string.message_adapter_hour), (msOff / 3600L / 1000L));
                }

                // 1分钟及以上不足1小时
                if (msOff >= 60L * 1000L) {
                    return String.format(UiUtils.getStringRes(null, R.string.message_adapter_minute), (msOff / 60L / 1000L));
                }

                // 不足1分钟
                return String.format(UiUtils.getStringRes(null, R.string.message_adapter_second), Math.min(1L, msOff / 1000L));
            }

            if (daysOffToday == 1) {
                // The resource string is used as a SimpleDateFormat pattern, so any literal text
                // in it must be quoted for the format to accept it.
                return formatWithPattern(calendar, UiUtils.getStringRes(null, R.string.message_adapter_yesterday));
            }

            if (daysOffToday == 2) {
                return formatWithPattern(calendar, UiUtils.getStringRes(null, R.string.message_adapter_before_yesterday));
            }

            // Any other day offset falls back to month-day.
            return formatMonthDay(calendar);
        }

    }
}
