package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.valnetia.gamemaster.ui.adapter.BaseListAdapter;

import java.util.HashSet;

/**
 * 标签流式布局：由 {@link BaseListAdapter} 生成各标签，点击的标签显示为选中（单选），
 * 并回调 {@link OnTagClickListener}。
 */
public class TagFlowLayout extends FlowLayout {

    private BaseListAdapter<?> adapter;
    private OnTagClickListener tagClickListener;

    public interface OnTagClickListener {
        /**
         * @return true 表示已处理
         */
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTagClickListener(OnTagClickListener listener) {
        this.tagClickListener = listener;
    }

    public BaseListAdapter<?> getAdapter() {
        return adapter;
    }

    public <T> void setAdapter(BaseListAdapter<T> adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter == null) {
            return;
        }
        HashSet<Integer> selected = adapter.getSelectedPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final T item = adapter.getItem(i);
            final View tagView = adapter.newView(this, position, item);
            adapter.onItemViewCreated(position, tagView);
            tagView.setSelected(selected.contains(position));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClicked(position, item, tagView);
                }
            });
            addView(tagView);
        }
    }

    private <T> void onTagClicked(int position, T item, View tagView) {
        @SuppressWarnings("unchecked")
        BaseListAdapter<T> typedAdapter = (BaseListAdapter<T>) adapter;
        // Single choice: only the clicked tag shows as selected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == tagView);
        }
        if (typedAdapter.isItemSelectable(position, item)) {
            HashSet<Integer> selected = typedAdapter.getSelectedPositions();
            selected.clear();
            selected.add(position);
        }
        typedAdapter.onItemClicked(position, tagView);
        if (tagClickListener != null) {
            tagClickListener.onTagClick(tagView, position, this);
        }
    }
}
