/*
 * Displays a list of SuggestItem entries in a RecyclerView, one row per entry, each row a plain
 * TextView built in code rather than inflated from a layout. The adapter keeps the caller's list
 * itself, not a copy, and reads it by position in getItemCount and onBindViewHolder. So a list
 * changed after construction shows its current contents the next time rows are bound.
 */
package cn.valnetia.gamemaster.ui.view.detectInternet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 诊断建议列表，每行为“序号. 建议内容”。
 */
public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestHolder> {

    private final Context context;
    private final List<SuggestItem> items;

    public SuggestAdapter(Context context, List<SuggestItem> items) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.items = items == null ? new ArrayList<SuggestItem>() : items;
    }

    @NonNull
    @Override
    public SuggestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        // 6 dp is converted to pixels for the screen's density, e.g. 12 px at density 2.0, and
        // used as top and bottom padding only.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // viewType is ignored because every row uses the same kind of view.
        return new SuggestHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestHolder holder, int position) {
        SuggestItem item = items.get(position);
        // The number comes from the item, not from position: index 3 with content "Check Wi-Fi"
        // shows "3. Check Wi-Fi".
        holder.textView.setText(String.format("%d. %s", item.getIndex(), item.getContent()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SuggestHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        SuggestHolder(TextView itemView) {
            super(itemView);
            this.textView = itemView;
        }
    }
}
