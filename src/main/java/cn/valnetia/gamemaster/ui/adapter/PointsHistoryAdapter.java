/*
 * Renders ImportedItem points records as list rows, each showing a title, a signed and coloured
 * score, a current/total counter and, where the year changes, a year header. getItemView recycles
 * row views through a holder kept in each view's tag. It passes every item to bindRow together
 * with the item just before it, so bindRow can compare the two years to choose between showing the
 * year header and showing a divider.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.ImportedItem;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 积分历史adapter
 */
public class PointsHistoryAdapter extends LoadMoreAdapter<ImportedItem> {

    public PointsHistoryAdapter(Context context) {
        super(context);
    }

    /**
     * The item's own id serves as the row id. When the position yields no item, or the item's id
     * is 0, the result is -1; an item with id 42 gives 42, while one with id 0 gives -1.
     */
    @Override
    public long getItemId(int position) {
        final ImportedItem pointHistoryItem = this.getItem(position);
        if (null != pointHistoryItem && pointHistoryItem.id != 0) {
            return pointHistoryItem.id;
        }
        return -1;
    }

    /**
     * The row layout is inflated only when no recycled view is offered. Otherwise the holder
     * stored in the recycled view's tag is reused, so the findViewById lookups run once per row
     * view rather than once per bind.
     */
    @Override
    protected View getItemView(int position, View convertView, final ViewGroup parent) {
        final View rowView;
        PointsHistoryViewHolder pointsHistoryViewHolder;
        final ImportedItem pointHistoryItem = this.getItem(position);

        if (null == convertView) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.item_points_history, parent, false);
            pointsHistoryViewHolder = new PointsHistoryViewHolder(rowView);
            rowView.setTag(pointsHistoryViewHolder);
        } else {
            rowView = convertView;
            pointsHistoryViewHolder = (PointsHistoryViewHolder) rowView.getTag();
        }
        // If getItem returns null the row is returned unbound, so a recycled view keeps the texts
        // of whatever item it showed last. Position 0 has no predecessor and passes null, which
        // bindRow treats as the case with no year header.
        if (null != pointHistoryItem) {
            if ((position - 1) < 0) {
                pointsHistoryViewHolder.bindRow(null, pointHistoryItem);
            } else {
                final ImportedItem prePointHistoryItem = this.getItem(position - 1);
                pointsHistoryViewHolder.bindRow(prePointHistoryItem, pointHistoryItem);
            }
        }
        return rowView;
    }


    /**
     * Caches the six child views of one row so rebinding a recycled row needs no lookups; exactly
     * one holder lives in each row view's tag.
     */
    private static final class PointsHistoryViewHolder {

        private final TextView titleView;
        private final TextView scoreView;
        private final TextView dateView;
        private final TextView yearView;
        private final View diverOne;
        private final View diverTwo;

        public PointsHistoryViewHolder(final View view) {
            titleView = (TextView) view.findViewById(R.id.text_title);
            scoreView = (TextView) view.findViewById(R.id.text_score);
            dateView = (TextView) view.findViewById(R.id.text_date);
            yearView = (TextView) view.findViewById(R.id.text_year);
            diverOne = view.findViewById(R.id.diver_one);
            diverTwo = view.findViewById(R.id.diver_two);
        }

        public void bindRow(final ImportedItem prePointHistoryItem, final ImportedItem pointHistoryItem) {
            final String title = pointHistoryItem.title;
            titleView.setText(title);

            final long score = pointHistoryItem.score;

            final Resources resources = scoreView.getResources();
            scoreView.setText(buildScoreText(score, resources));

            // The counter is blank only when both current and total are 0; otherwise it reads
            // current/total, e.g. current 3 and total 10 give "3/10".
            if (pointHistoryItem.current == 0 && pointHistoryItem.total == 0) {
                dateView.setText("");
            } else {
                dateView.setText(String.format("%d/%d", pointHistoryItem.current, pointHistoryItem.total));
            }

            // Three cases follow. With no previous item, the year header and the second divider
            // are hidden. When the year differs from the previous item's and is not 0, the
            // formatted year header is shown and the second divider hidden. In any other case,
            // including equal years or a year of 0, the header and the first divider are hidden
            // and the second divider shown.
            if (null == prePointHistoryItem) {
                this.yearView.setVisibility(View.GONE);
                this.diverTwo.setVisibility(View.GONE);
            } else if ((prePointHistoryItem.year != pointHistoryItem.year) && 0 != pointHistoryItem.year) {
                this.yearView.setVisibility(View.VISIBLE);
                this.diverTwo.setVisibility(View.GONE);
                this.yearView.setText(String.format(UiUtils.getStringRes(null, R.string.point_history_year), pointHistoryItem.year));
            } else {
                this.yearView.setVisibility(View.GONE);
                this.diverOne.setVisibility(View.GONE);
                this.diverTwo.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the prefix label followed by the signed score, then applies one size span and one
         * colour span across the whole text, prefix included. Positive and zero scores share one
         * colour and negative scores use the other; 25 gives "+25", 0 gives "0" and -5 gives "-5",
         * with the minus sign coming from String.valueOf.
         */
        @SuppressWarnings("deprecation")
        private CharSequence buildScoreText(final long score, final Resources resources) {
            final SpannableStringBuilder numberText = new SpannableStringBuilder();
            numberText.append(UiUtils.getStringRes(null, R.string.point_history_score));
            final String s;
            final int color;
            if (score > 0) {
                s = "+" + String.valueOf(score);
                color = resources.getColor(R.color.color_game_17);
            } else if (score == 0) {
                color = resources.getColor(R.color.color_game_17);
                s = "0";
            } else {
                s = String.valueOf(score);
                color = resources.getColor(R.color.color_game_16);
            }
            numberText.append(s);
            // The size 14 is in density-independent pixels because the second argument is true.
            // SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the start would take these spans,
            // while text appended at the end would not.
            numberText.setSpan(new AbsoluteSizeSpan(14, true), 0, numberText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            numberText.setSpan(new ForegroundColorSpan(color), 0, numberText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return numberText;
        }

    }

}
