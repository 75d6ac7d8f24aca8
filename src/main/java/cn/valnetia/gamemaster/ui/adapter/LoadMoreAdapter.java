/*
 * Keeps a growing list of items and adds one footer row that shows a progress indicator while
 * loading, or a message once appendData gets an empty page. Callers drive a small state machine:
 * startLoading moves from idle to loading, stopLoading returns from loading to idle, setData
 * resets to idle with new items, and appendData adds a page or, when the page is empty, moves to
 * noMore. Subclasses build data rows in getItemView and can drop the footer by overriding
 * hasFooter.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter类，用于显示分页数据
 *
 * @param <T> 数据类型
 */
public abstract class LoadMoreAdapter<T> extends BaseAdapter {

	private enum LoadState {
		loading,// 加载中
		noMore,// 已经没有更多数据了
		nothing// 其它
	}

	/**
	 * Null until the constructor calls setState(nothing); that first call therefore passes the
	 * equality check in setState and hides the footer.
	 */
	private LoadState state;
	private final ArrayList<T> items;
	private final FooterViewHolder footer;

	public LoadMoreAdapter(Context context) {
		this.items = new ArrayList<T>();
		// read footer
		this.footer = new FooterViewHolder(View.inflate(context, R.layout.load_more_footer, null));
		// set footer default state
		this.setState(LoadState.nothing);
	}

	@Override
	public final int getCount() {
		// With a footer, empty data gives zero rows so the footer never shows alone; otherwise one
		// row is added, e.g. 20 items give 21 rows and row 20 is the footer.
		if (!this.hasFooter()) {
			return this.getDataCount();
		}
		if (this.getDataCount() == 0) {
			return 0;
		} else {
			return this.getDataCount() + 1;
		}
	}

	public final int getDataCount() {
		return this.items.size();
	}

	@Override
	public T getItem(int paramInt) {
		// The footer position falls outside the list, so it yields null instead of throwing.
		if ((paramInt >= 0) && (paramInt < this.items.size())) {
			return this.items.get(paramInt);
		}
		return null;
	}

	@Override
	public long getItemId(int paramInt) {
		return paramInt;
	}

	private void setState(LoadState state) {
		// Repeating the current state returns early, so the footer views are not restyled each
		// time.
		if (this.state == state) {
			return;
		}
		this.state = state;
		switch (this.state) {
			case nothing:
				this.footer.setViewVisibility(View.GONE);
				break;
			case loading:
				this.showLoading();
				break;
			default:
				// This branch is reached only by noMore.
				this.showMessageResource(R.string.points_hirstory_nodata);
				break;
		}
	}

	/**
	 * Replaces all items and returns to idle even from noMore, which lets paging start over after
	 * a refresh.
	 */
	public final void setData(List<T> data) {
		this.items.clear();
		this.setState(LoadState.nothing);
		if (data == null || data.isEmpty()) {
			this.notifyDataSetChanged();
			return;
		}
		this.addItems(data);
		this.notifyDataSetChanged();
	}

	public final void appendData(List<T> data) {
		// A null or empty page means no more data; only the footer view changes, so no
		// notifyDataSetChanged is needed, and startLoading stays blocked until setData or a
		// non-empty appendData.
		if (data == null || data.isEmpty()) {
			this.setState(LoadState.noMore);
			return;
		}
		this.setState(LoadState.nothing);
		this.addItems(data);
		this.notifyDataSetChanged();
	}

	protected void addItems(List<T> data) {
		this.items.addAll(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!this.hasFooter()) {
			return this.getItemView(position, convertView, parent);
		}

		// The last row is always the footer, and the same footer view object is returned every
		// time.
		if (position == (this.getCount() - 1)) {
			return this.getFooterView();
		}

		if (position < 0) {
			position = 0;
		}

		// 判断convertView是否FooterView，如果是，则置convertView为null
		View convertViewPart = null;
		// A view whose id is R.id.load_more_footer is the recycled footer and goes to getItemView
		// as null, so subclasses only ever get their own row views to reuse.
		if (convertView != null) {
			if (R.id.load_more_footer != convertView.getId()) {
				convertViewPart = convertView;
			}
		}

		return this.getItemView(position, convertViewPart, parent);
	}

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	public boolean hasFooter() {
		return true;
	}

	public final View getFooterView() {
		return this.footer.view;
	}

	/**
	 * True only when the adapter is neither loading nor at noMore, so callers can use it to decide
	 * whether to ask for the next page.
	 */
	public final boolean isIdle() {
		return (this.state == LoadState.nothing);
	}

	private void showLoading() {
		this.footer.setViewVisibility(View.VISIBLE);
		this.styleRefreshIndicator();
		this.footer.messageView.setVisibility(View.GONE);
		this.footer.progressBar.setVisibility(View.VISIBLE);
	}

	private void showMessage(String msg) {
		this.footer.setViewVisibility(View.VISIBLE);
		this.footer.messageView.setText(msg);
		this.footer.messageView.setVisibility(View.VISIBLE);
		this.hideRefreshIndicator();
		this.footer.progressBar.setVisibility(View.GONE);
	}

	/**
	 * The color scheme and background are applied again each time loading is shown, using colors
	 * read from resources.
	 */
	private void styleRefreshIndicator() {
		Context context = this.footer.view.getContext();
		int[] colors = context.getResources().getIntArray(R.array.refresh_colors);
		this.footer.progressBar.setColorSchemeColors(colors);
		this.footer.progressBar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_game_9));
		this.footer.progressBar.onUIRefreshBegin(null);
	}

	private void hideRefreshIndicator() {
		this.footer.progressBar.resetIndicator(null);
	}

	private void showMessageResource(int msgResId) {
		this.showMessage(this.footer.messageView.getResources().getString(msgResId));
	}

	public final void startLoading() {
		// Only the idle state can start loading; a call during loading or noMore does nothing.
		if (LoadState.nothing == this.state) {
			this.setState(LoadState.loading);
		}
	}

	public final void stopLoading() {
		if (LoadState.loading == this.state) {
			this.setState(LoadState.nothing);
		}
	}

	private static final class FooterViewHolder {

		final View view;
		final TextView messageView;
		final MaterialHeader progressBar;

		private FooterViewHolder(View view) {
			this.view = view;
			this.messageView = (TextView) view.findViewById(R.id.text);
			this.progressBar = (MaterialHeader) view.findViewById(R.id.progressbar);
		}

		public void setViewVisibility(int visibility) {
			this.view.setVisibility(visibility);
		}
	}

}
