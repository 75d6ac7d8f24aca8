/*
 * Message screen that shows NoticeManager's items in two lists inside a ScrollView: the visible
 * notices in reversed order, and all items other than type 7 in a list whose rows swipe left to
 * reveal a delete button. loadMessages rebuilds both adapters from NoticeManager's current items
 * each time it runs. It runs at creation, after a successful pull-to-refresh fetch, after an
 * expired notice is tapped, and on each NoticeManager change through an Observer registered in
 * onCreate and removed in onDestroy. Tapping an item marks it read and opens a screen chosen by
 * its type.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdDataLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.notice.NoticeManager.MessageItem;
import cn.valnetia.gamemaster.ui.adapter.MessageAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dalvolin.file.DensityUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ActivityMessage extends ActivityBase {

	/**
	 * X of the last ACTION_DOWN on the swipe list, reset to 0 on ACTION_UP; used to tell sideways
	 * swipes from vertical scrolling.
	 */
	private int touchStartX = 0;
	private TextView emptyView;
	private ListView noticeList;
	private SwipeMenuListView otherList;

	private MessageAdapter noticeAdapter;
	private MessageAdapter otherAdapter;

	private ViewGroup dataLayout;
	private ScrollView scrollView;

	/**
	 * Observer.update runs on whatever thread notified NoticeManager, so the reload is posted to
	 * MainHandler before it touches views.
	 */
	private final Observer messageObserver = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    loadMessages();
                }
            });
		}
	};

	private PtrDalvolinFrameLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		scrollView = (ScrollView) findViewById(R.id.message_scrollview);
		dataLayout = (ViewGroup) findViewById(R.id.data_list_layout);

		this.noticeList = (ListView) findViewById(R.id.list_notice_record);
		this.otherList = (SwipeMenuListView) findViewById(R.id.list_others_records);
		this.emptyView = (TextView) findViewById(R.id.empty_list);

		refreshLayout = (PtrDalvolinFrameLayout) findViewById(R.id.swipeRefresher);
		final int[] colors = getResources().getIntArray(R.array.refresh_colors);
		final int tipsColor = getResources().getColor(R.color.color_game_10);
		UiUtils.setupRefreshHeader(ActivityMessage.this, refreshLayout, colors, tipsColor);

		// Cached items are shown at once, then the observer is registered and a network fetch is
		// started.
		loadMessages();
		NoticeManager.getInstance().addObserver(this.messageObserver);

		startRefresh();
	}

	/**
	 * The handler is set before autoRefresh fires 100 ms later, so the automatic refresh goes
	 * through fetchNotices.
	 */
	private void startRefresh() {
		setupRefreshHandler();
		refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
	}

	private void setupRefreshHandler() {
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Success closes the header, shows a toast and reloads from NoticeManager; failure
				// only closes the header and shows the client error text, leaving the lists as
				// they are.
				NoticeManager.getInstance().fetchNotices(ActivityMessage.this, new AdDataLoader.DataLoadCallback() {
					@Override
					public void onSuccess() {
						finishRefresh();
						UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
						loadMessages();
					}

					@Override
					public void onFailure() {
						finishRefresh();
						UiUtils.showToastRes(R.string.text_vip_info_update_client_error);
					}
				});
			}
		});
	}

	private void finishRefresh() {
		if (null != refreshLayout) {
			refreshLayout.refreshComplete();
		}
	}

	private void loadMessages() {
		NoticeManager.NoticeList noticeItems = NoticeManager.getInstance().getItems();
		List<MessageItem> noticeMessages = noticeItems.getVisible();
		// everything except notice-type (7) messages
		List<MessageItem> otherMessages = noticeItems.withoutType(7);
		// With both lists empty, the empty text replaces the data layout; INVISIBLE still keeps
		// the hidden view's space in the layout.
		if (noticeMessages.isEmpty() && otherMessages.isEmpty()) {
			UiUtils.setVisibilityIfChanged(emptyView, View.VISIBLE);
			UiUtils.setVisibilityIfChanged(dataLayout, View.INVISIBLE);
		} else {
			UiUtils.setVisibilityIfChanged(emptyView, View.INVISIBLE);
			UiUtils.setVisibilityIfChanged(dataLayout, View.VISIBLE);
			// The visible notice list is reversed in place before it is handed to its adapter.
			Collections.reverse(noticeMessages);
			// Adapters and listeners are replaced on each call, so the lists show what
			// NoticeManager holds at that moment.
			this.noticeAdapter = new MessageAdapter(this, noticeMessages);
			this.noticeList.setAdapter(this.noticeAdapter);
			this.noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A null item from the adapter is ignored rather than opened.
					MessageItem item = (MessageItem) noticeAdapter.getItem(position);

					if (null == item) {
						return;
					}
					ActivityMessage.this.onMessageClicked(item);
				}
			});
			// DeleteMenuCreator adds a single item, so index 0 in the handler below is the delete
			// button.
			this.otherList.setMenuCreator(new DeleteMenuCreator());
			this.otherList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					switch (index) {
					case 0:
						// Removes the item from NoticeManager's list; this handler does not change
						// the adapter itself.
						deleteMessage(position);
						break;
					default:
						break;
					}
					return false;
				}
			});
			this.otherList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
			this.otherAdapter = new MessageAdapter(this, otherMessages);
			this.otherList.setAdapter(this.otherAdapter);
			this.otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MessageItem item = (MessageItem) otherAdapter.getItem(position);

					if (null == item) {
						return;
					}
					ActivityMessage.this.onMessageClicked(item);
				}
			});
			// Inside the ScrollView, a sideways move of more than 10 px stops the ScrollView from
			// taking the touch so the swipe menu can open; ACTION_UP hands control back. Returning
			// false leaves every event to the list as well.
			this.otherList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchStartX = (int) event.getX();
						break;
					case MotionEvent.ACTION_UP:
						touchStartX = 0;
						ActivityMessage.this.scrollView.requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_MOVE:
						int x = (int) event.getX();
						if (Math.abs(ActivityMessage.this.touchStartX- x) > 10) {
							ActivityMessage.this.scrollView.requestDisallowInterceptTouchEvent(true);
						}else {
							ActivityMessage.this.scrollView.requestDisallowInterceptTouchEvent(false);
						}
						break;
					default:
						break;
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the NoticeManager instance from calling back into this finished activity.
		NoticeManager.getInstance().deleteObserver(this.messageObserver);
	}
	
	private void onMessageClicked(@NonNull MessageItem message) {
		// Every tapped item is marked read and reported before any screen opens, including types
		// that open nothing.
		NoticeManager.getInstance().getItems().markRead(message.id);
		StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.PAGE_NEWS_CLICK, message.title);
		// Types 1, 2 and 4 share the message view, 5 opens the push message screen, and 6 and 8
		// open the account reports with extra as the origin value; other types are only marked
		// read.
		switch (message.type) {
		case 1:
		case 2:
		case 4:
			ActivityMessageView.open(this, message, false);
			break;
		case 5:
			ActivityJpushMessage.open(this, message.title, message.extra);
			break;
		case 6:
			openWeeklyReport(this, message.extra);
			break;
		case 8:
			openMorrowReport(this, message.extra);
			break;
		// Type 7 needs a noticeKey; an active notice opens ActivityNotice with the message id as
		// its from value, so id 42 becomes "42", while an inactive one shows a toast and reloads
		// the lists.
		case 7:
			if (null != message.noticeKey) {
				if (NoticeManager.isNoticeActive(NoticeManager.getInstance().getItems().findNoticeFor(message))) {
					int fromId = message.id;
					UiUtils.startActivityWithFrom(this, ActivityNotice.class, fromId + "");
				} else {
					UiUtils.showToastRes(R.string.text_message_invalid);
					loadMessages();
				}
			}
			break;
		default:
			break;
		}
	}

    private void deleteMessage(int position){
		// Out-of-range positions and null items are ignored.
		if(position < 0 || position >= otherAdapter.getCount()) return;

		MessageItem item = (MessageItem)otherAdapter.getItem(position);
		if(item == null) return;

		NoticeManager.getInstance().getItems().removeById(item.id);
	}

	private class DeleteMenuCreator implements SwipeMenuCreator {

		@Override
		public void create(SwipeMenu menu) {
			SwipeMenuItem deleteItem = new SwipeMenuItem(ActivityMessage.this);
			deleteItem.setBackground(R.drawable.selector_message_item_delete_button_bg);
			// 60 dp converted to pixels for the current screen density.
			deleteItem.setWidth(DensityUtils.dpToPx(ActivityMessage.this, 60));
			deleteItem.setTitle(R.string.button_item_delete);
			deleteItem.setTitleColor(Color.WHITE);
			deleteItem.setTitleSize(16);
            menu.addMenuItem(deleteItem);
		}
	}

	@Override
	protected BackTarget getBackTarget() {
		// Back navigation from this screen goes to the user centre target.
		return BackTarget.USER_CENTER;
	}


	/**
	 * Both report openers build the same Intent except for report_type; NEW_TASK lets a
	 * non-Activity Context start it, and CLEAR_TOP brings an existing ActivityAccReport forward,
	 * finishing the activities above it.
	 */
	public static void openWeeklyReport(Context context,
			String intentOriginSymbol) {
		Intent i = new Intent(context, ActivityAccReport.class);
		i.putExtra("report_type", "week");
		i.putExtra("cn.valnetia.gamemaster.intent.from.which",
				intentOriginSymbol);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	public static void openMorrowReport(Context context,
			String intentOriginSymbol) {
		Intent i = new Intent(context, ActivityAccReport.class);
		i.putExtra("report_type", "morrow");
		i.putExtra("cn.valnetia.gamemaster.intent.from.which",
				intentOriginSymbol);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	public static void openGameReport(Context context, String recordId) {
		// A null recordId opens nothing.
		if (null != recordId) {
			Intent i = new Intent(context, ActivitySingleGameAccReport.class);
			i.putExtra("report_body", recordId);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

}
