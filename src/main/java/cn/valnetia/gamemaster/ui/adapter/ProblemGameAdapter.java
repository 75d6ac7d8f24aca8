/*
 * Shows a list of game names in which one row at most is highlighted with its own colour, text
 * size and background. selectedPosition starts at -1, so no row is highlighted until
 * setSelectedPosition stores an index and rebinds every row. A row click only reports its position
 * to the select listener and does not change the highlight by itself; the caller decides by
 * calling setSelectedPosition.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

import java.util.ArrayList;
import java.util.List;

public class ProblemGameAdapter extends RecyclerView.Adapter {
    /**
     * The initial empty list is replaced by the one passed to the constructor, which is kept by
     * reference.
     */
    private List<String> names = new ArrayList<>();
    /**
     * -1 matches no row, so nothing is highlighted at start.
     */
    private int selectedPosition = -1;
    private Activity activity;

    public OnItemSelectListener itemSelectListener;

    public ProblemGameAdapter(Activity activity, List<String> name) {
        this.activity = activity;
        this.names = name;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GameViewHolder(LayoutInflater.from(activity).inflate(R.layout.problem_select_game_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GameViewHolder gameViewHolder = (GameViewHolder) holder;
        // Both branches set colour, size and background, so a recycled row never keeps the style
        // of the selected row.
        if (selectedPosition == position) {
            gameViewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.color_ff4a81ff));
            // setTextSize with a bare number uses scaled pixels: 22 for the selected row, 18 for
            // the others.
            gameViewHolder.nameView.setTextSize(22);
            gameViewHolder.layoutView.setBackground(activity.getResources().getDrawable(R.drawable.shape_select_problem_game_bg));
        } else {
            gameViewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.color_ff455168));
            gameViewHolder.nameView.setTextSize(18);
            gameViewHolder.layoutView.setBackground(null);
        }
        gameViewHolder.nameView.setText(names.get(position));
        gameViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the row was bound; the highlight changes only
                // if the listener calls setSelectedPosition.
                itemSelectListener.onItemSelected(position);
            }
        });
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // A full rebind is needed because both the old and the new highlighted rows must be
        // redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    public void setOnItemSelectListener(@NonNull OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    /**
     * A non-static inner class; each row inflated from problem_select_game_item must contain
     * game_name and game_name_layout.
     */
    class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public LinearLayout layoutView;

        public GameViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.game_name);
            layoutView = itemView.findViewById(R.id.game_name_layout);
        }
    }
}
