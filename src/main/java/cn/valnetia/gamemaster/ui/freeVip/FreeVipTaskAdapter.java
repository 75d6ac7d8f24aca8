/*
 * Shows the manager's FreeVipTask list as clickable rows and styles each row from the task it
 * holds. getItemView recycles row views through a holder stored in the view tag, and bind fills
 * the texts, picks the spring-festival or normal layout, sets the click callback and applies the
 * used-up look. Clicks go to the TaskClickListener given at construction.
 */
package cn.valnetia.gamemaster.ui.freeVip;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * Rows come from LoadMoreAdapter, whose getItem supplies the task at each position.
 */
public class FreeVipTaskAdapter extends LoadMoreAdapter<FreeVipTask> {
    public interface TaskClickListener {
        void onTaskClick(FreeVipTask task);
    }

    private Resources resources;
    private TaskClickListener clickListener;

    /**
     * Resources are cached from the given context so every bind reads strings and dimensions
     * without looking them up again.
     */
    public FreeVipTaskAdapter(Context context, TaskClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        this.resources = context.getResources();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        TaskViewHolder holder;
        // A fresh view gets its holder stored as its tag; a recycled view reuses that holder,
        // which assumes every convertView passed in was made by this adapter.
        if (convertView == null) {
            convertView = createItemView(parent);
            holder = new TaskViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TaskViewHolder) convertView.getTag();
        }
        FreeVipTask task = getItem(position);
        // A null item leaves the row showing whatever the recycled view held before.
        if (task != null) {
            holder.bind(task);
        }
        return convertView;
    }

    private static View createItemView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot false returns the inflated row itself, which the list attaches.
        return inflater.inflate(R.layout.item_free_vip_task, parent, false);
    }

    /**
     * Caches the row's child views once per inflated row so bind does no findViewById calls.
     */
    private class TaskViewHolder {
        View itemView;
        TextView rewardText;
        TextView hoursText;
        TextView progressText;
        View detailContainer;
        TextView detailText;
        ImageView timeOutIcon;
        TextView descriptionText;
        TextView watchTimeLimitText;
        LinearLayout rewardColumn;
        TextView watchAdText;

        TaskViewHolder(View view){
            this.itemView = view;
            this.hoursText = (TextView) view.findViewById(R.id.text_hours);
            this.rewardText = (TextView) view.findViewById(R.id.text_reward);
            this.progressText = (TextView) view.findViewById(R.id.text_progress);
            this.detailContainer = view.findViewById(R.id.task_detail_container);
            this.detailText = (TextView) view.findViewById(R.id.text_task_detail);
            this.timeOutIcon = (ImageView) view.findViewById(R.id.img_task_time_out);
            this.descriptionText = (TextView) view.findViewById(R.id.activity_description);
            this.watchTimeLimitText = (TextView) view.findViewById(R.id.activity_watch_time_limit);
            this.rewardColumn = (LinearLayout) view.findViewById(R.id.reward_column);
            this.watchAdText = (TextView) view.findViewById(R.id.text_watch_ad);
        }

        /**
         * Every view touched in one branch is also set in the other, so a recycled row never keeps
         * text, visibility or layout from a task of the other kind.
         */
        void bind(@NonNull final FreeVipTask task) {
            // rewardText shows the hour count while hoursText holds the label, despite their
            // names.
            rewardText.setText(String.valueOf(task.getHours()));

            if (task.isSpringFestival()) {
                hoursText.setText(resources.getString(R.string.spring_festival_task_reward_text));
                watchTimeLimitText.setVisibility(View.VISIBLE);
	            descriptionText.setVisibility(View.VISIBLE);
                // The limit string is formatted with the task's total count, for example 3 gives
                // the format applied to 3.
                watchTimeLimitText.setText(String.format(resources.
                        getString(R.string.spring_festival_task_watch_time_limit), task.getAllTimes()));

                // Fresh params replace the column's existing ones; spring tasks drop vertical
                // centering and sit at the top, normal tasks are centered, and both keep the same
                // left margin.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.leftMargin = (int)resources.getDimension(R.dimen.space_size_27);
                rewardColumn.setLayoutParams(layoutParams);
                watchAdText.setText(R.string.free_vip_exchange_gold_watch_ad);
            }else {
                hoursText.setText(resources.getString(R.string.free_vip_center_reward_hour_text));
                watchTimeLimitText.setVisibility(View.GONE);
	            descriptionText.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.leftMargin = (int)resources.getDimension(R.dimen.space_size_27);
                rewardColumn.setLayoutParams(layoutParams);
                watchAdText.setText(R.string.free_vip_center_continuous_watch_text);
            }

            // Progress reads completed over total, for example "2/5".
            progressText.setText(String.format("%d/%d", task.getCompletedTimes(), task.getAllTimes()));
            detailText.setText(String.valueOf(task.getCheckPoint()));

            // A new listener per bind captures the task now shown, so a recycled row reports the
            // right task; a null clickListener makes clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onTaskClick(task);
                    }
                }
            });

            // Runs last so the used-up state can hide the progress and detail views the steps
            // above just filled.
            applyInvalidState(task);
        }

        private void applyInvalidState(@NonNull FreeVipTask task) {
            // Used up only when there is a nonzero total and it has been reached, for example 5/5
            // is invalid while 0/0 and 3/5 are not.
            boolean invalid = task.getAllTimes() != 0 && task.getCompletedTimes() == task.getAllTimes();
            // 不可用状态: 23及以上用前景遮罩, 否则降低背景透明度
            if (Build.VERSION.SDK_INT >= 23) {
                Context context = itemView.getContext();
                if (context != null) {
                    int bgRes = invalid ? R.drawable.shape_free_vip_invalid_task_bg : R.drawable.shape_free_vip_task_transparent_bg;
                    itemView.setForeground(context.getDrawable(bgRes));
                }
            } else {
                // 153 of 255 leaves the background at 60 percent opacity; 255 restores full
                // opacity for a recycled row.
                int alpha = invalid ? 153 : 255;
                itemView.getBackground().setAlpha(alpha);
            }

            // 不可用状态的时候, 不显示进度和任务详情
            int visibility = invalid ? View.GONE : View.VISIBLE;
            UiUtils.setVisibilityIfChanged(progressText, visibility);
            UiUtils.setVisibilityIfChanged(detailContainer, visibility);

            // 只在不可用状态的时候显示时间超限图片
            visibility = invalid ? View.VISIBLE : View.GONE;
            UiUtils.setVisibilityIfChanged(timeOutIcon, visibility);
        }
    }

    @Override
    public boolean hasFooter() {
        return false;
    }
}
