/*
 * Single-column pick list shown in a popup above a TextView anchor. The base constructor's call to
 * createContentView inflates the list layout and creates the adapter, so both exist before this
 * constructor's body runs. setItems hands a list of strings to the adapter, which shows one row
 * per string; tapping a row closes the popup and then reports that string and its position to the
 * listener.
 */
package cn.valnetia.gamemaster.ui.view.popup;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

import java.util.ArrayList;

public class ChoiceListPopup extends BasePopupWindow {

    private ArrayList<String> items = new ArrayList<>();
    /**
     * adapter and contentView are assigned during the super constructor, so giving them
     * initializers would reset them right after that call.
     */
    private ChoiceAdapter adapter;
    private ChoiceListener listener;
    private View contentView;

    public ChoiceListPopup(@NonNull Activity activity, TextView anchorView) {
        super(activity, anchorView);
        setPositionMode(0);
    }

    /**
     * Being private, this does not replace the base class's setupWindow; both run, this one from
     * createContentView.
     */
    private void setupWindow() {
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.rv_feed_back_pop_windows, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(layoutParams);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_pop_windows);
        recyclerView.setHasFixedSize(true);
        // A grid with one span lays the rows out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChoiceAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setItems(@NonNull ArrayList<String> items) {
        // The list passed in the previous call is emptied here, unless the same list is passed
        // again. The adapter then shares the caller's new list.
        if (ChoiceListPopup.this.items != items) {
            ChoiceListPopup.this.items.clear();
        }
        ChoiceListPopup.this.items = items;
        adapter.setItems(items);
    }


    @Override
    @NonNull
    public View createContentView() {
        setupWindow();
        return contentView;
    }


    /**
     * onDismiss fires before the window closes, on every call to dismiss, including the one made
     * by a row click.
     */
    @Override
    public void dismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
        super.dismiss();
    }

    public void setChoiceListener(ChoiceListener choiceListener) {
        this.listener = choiceListener;
    }

    public interface ChoiceListener {
        void onItemClick(String content, int position);

        void onDismiss();
    }

    class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ItemViewHolder> {

        /**
         * Empty until setItems is called, so a popup shown before then has no rows.
         */
        private ArrayList<String> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            bindItemHolder(holder, position);
        }


        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @NonNull
        public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pop_windows_list, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * A click calls the outer popup's dismiss first, so the listener gets onDismiss before
         * onItemClick with the string and position captured at bind time.
         */
        public void bindItemHolder(@NonNull ItemViewHolder holder, int position) {
            String item = items.get(position);
            holder.titleView.setText(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(item, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The null check means a null list shows no rows instead of failing here.
            return items == null ? 0 : items.size();
        }

        /**
         * Keeps the caller's list by reference and rebinds all rows; later edits to that list show
         * only after another notify call.
         */
        public void setItems(ArrayList<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_item_pop_windows_list);
            }
        }
    }
}
