/*
 * Lets the user search the game list by name. Matches show in an embedded list fragment; when
 * nothing matches an empty panel shows instead, and when the box is empty the recent queries show
 * as tappable items. Typing is debounced through SearchHandler, so performSearch runs 500 ms after
 * the last edit. The keyboard's search action runs it at once and is the only path that stores the
 * query in history and sends a search stat. performSearch sets the static searchFlags bits, and
 * the back and feedback handlers read them to choose which stats to report; onDestroy and an empty
 * query reset them.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.dialog.FeedbackDialog;
import cn.valnetia.gamemaster.ui.gamelist.FragmentSearchGameList;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.UnderlineTextView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalvolin.common.WeakHandler;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySearchGame extends ActivityBase {
    /**
     * Debounces typing; it calls back into this instance and is emptied and dropped in onDestroy.
     */
    private SearchHandler searchHandler = new SearchHandler(this);
    private Button tellUsButton;
    private EditText searchInput;
    private View noGameLayout;
    private TextView noGameText;
    private View historyLayout;
    private ImageView errorPic;
    private UnderlineTextView netRefreshText;
    private FragmentSearchGameList gameListFragment;
    @Nullable
    private DisplayGameListManager gameListManager;
    private SearchHistoryAdapter historyAdapter;
    private String lastQuery;
    // 最近搜索历史
    private ConfigManager historyStore = ConfigManager.getInstance();

    /**
     * Field initializers run in textual order, so this call sees historyStore already set but the
     * cache fields below still unset. Their initializers then reset the cache, so the next
     * loadHistory parses the stored text again unless that text is empty.
     */
    private List<String> history = loadHistory();

    /**
     * Bit 1 means a non-empty query has been searched, and bit 2 is set when a search finds games.
     * Only a submitted search that finds none clears bit 2 and sets bit 4. The field is static, so
     * it is reset to 0 in onDestroy and on an empty query.
     */
    private static int searchFlags;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit restarts the 500 ms delay, so typing "abc" quickly yields one search for
            // the final text.
            searchHandler.scheduleSearch();
        }
    };

    /**
     * Cache for loadHistory: the raw stored string last parsed and the list parsed from it.
     */
    private String cachedHistoryRaw = "";
    private List<String> cachedHistory = new ArrayList<>(5);

    /**
     * True when a query has been searched and bit 2 is still set from a search that found games.
     */
    public static boolean hasSearchResults() {
        return (searchFlags & 1) != 0 && (searchFlags & 2) != 0;
    }

    public String getInputText() {
        return searchInput.getText().toString();
    }

    /**
     * True after a submitted search found nothing. For example, flags 1|4 = 5 give true, while
     * 1|2|4 = 7 (a later search found games) give false.
     */
    private static boolean isNoResultState() {
        return (searchFlags & 1) != 0 && (searchFlags & 2) == 0 && (searchFlags & 4) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the views, so searchGames can use it when onResume runs the first
        // search.
        gameListManager = DisplayGameListManager.getInstance();
        setContentView(R.layout.activity_search_game);
        initViews();
        bindInputListeners();
    }

    private void initViews() {
        View backView = findViewById(R.id.linear_back);
        historyLayout = findViewById(R.id.view_search_history);
        netRefreshText = (UnderlineTextView) findViewById(R.id.text_game_net_refresh);
        searchInput = (EditText) findViewById(R.id.edit_search_game);
        noGameLayout = findViewById(R.id.layout_no_game);
        noGameText = (TextView) findViewById(R.id.text_no_game_waring);
        errorPic = (ImageView) findViewById(R.id.erro_pic);
        tellUsButton = (Button) findViewById(R.id.tell_us);
        tellUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a submitted search that found nothing sends these stats with the last
                // query; the dialog opens in every case.
                if (isNoResultState()) {
                    StatReporter.reportEventWithLabel(ActivitySearchGame.this, StatEvent.GAME_LIST_ACCELERATE_APPLY_CLICK, lastQuery);
                    StatReporter.reportEvent(ActivitySearchGame.this, StatEvent.GAME_LIST_SEARCH_NO_GAME);
                }
                FeedbackDialog.showFeedbackDialog(ActivitySearchGame.this, null);
            }
        });
        gameListFragment = (FragmentSearchGameList) getSupportFragmentManager().findFragmentById(R.id.fragment_recycler_list_games);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView rvHistory = (RecyclerView) findViewById(R.id.recycler_history_search);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        rvHistory.setLayoutManager(layoutManager);
        // The adapter copies the initial history, so later changes reach it only through
        // replaceItems.
        historyAdapter = new SearchHistoryAdapter(history);
        rvHistory.setAdapter(historyAdapter);
        //历史搜索信息由缓存获取
        if (history != null && history.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }

        View deleteView = findViewById(R.id.linear_delete_input);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a non-empty box hides the empty panel at once; setText then fires the
                // text watcher, and the delayed empty-query search shows the history again.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    updateViewState(false, SearchState.NO_GAME);
                    searchInput.setText("");
                }
            }
        });

        View clearView = findViewById(R.id.view_clean_search_history);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list cleared here may be the cached instance that loadHistory returns, so
                // the cache is emptied too; the adapter's own copy is unchanged.
                historyLayout.setVisibility(View.GONE);
                history.clear();
                historyStore.clearSearchHistory();
            }
        });

    }

    /**
     * Hides the keyboard first, then posts finish to run delayMS later on the main handler.
     */
    public void finishWithDelay(long delayMS) {
        if (searchInput != null) {
            UiUtils.hideKeyboard(getApplicationContext(), searchInput);
        }
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMS);
    }

    @Override
    public void onBackPressed() {
        // Picks the back stat from searchFlags: results were shown, or a submitted search found
        // none. Neither is sent when no query has been searched.
        if (hasSearchResults()) {
            StatReporter.reportEventWithLabel(this, StatEvent.GAME_LIST_SEARCH_INPUT_RESULTS_BACK_CLICK, lastQuery);
            StatReporter.reportEvent(this, StatEvent.GAME_LIST_SEARCH_NO_GAME);
        } else if (isNoResultState()) {
            StatReporter.reportEventWithLabel(this, StatEvent.GAME_LIST_SEARCH_INPUT_NO_RESULT_BACK_CLICK, lastQuery);
            StatReporter.reportEvent(this, StatReporter.StatEvent.GAME_LIST_SEARCH_NO_GAME);
        }
        prepareExit();
        finishWithDelay(100);
    }

    private void bindInputListeners() {
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits, which records and reports the query,
                // then toggles the soft keyboard to hide it. Other actions return false and keep
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(true);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(textWatcher);
    }

    /**
     * reportEvent is true only for keyboard submission; only then is the query stored, lastQuery
     * updated, the stat sent and bit 4 set. Typing, history taps and onResume pass false.
     */
    private void performSearch(boolean reportEvent) {
        String query = searchInput.getText().toString().trim();
        // Reloaded before addSearchHistory, so reportSearch counts only the entries stored before
        // this query.
        history = loadHistory();
        if (!TextUtils.isEmpty(query)) {
            boolean hasResult = false;
            historyLayout.setVisibility(View.GONE);
            if (reportEvent) {
                lastQuery = query;
                historyStore.addSearchHistory(query);
                reportSearch(query);
            }
            List<DisplayGame> games = searchGames(query);
            gameListFragment.setGames(games);
            if (games != null && !games.isEmpty()) {
                hasResult = true;
            }
            searchFlags |= 1;
            if (hasResult) {
                searchFlags |= 2;
            } else if (reportEvent) {
                // A submitted miss clears bit 2 and sets bit 4; an unsubmitted miss leaves the
                // bits unchanged.
                searchFlags = (searchFlags & ~2) | 4;
            }

            // With no results the panel shows the network-error variant when offline, otherwise
            // the not-found variant with the feedback button.
            updateViewState(!hasResult,
                    !NetworkInfoProvider.getInstance().isConnected() ? SearchState.NET_EXCEPTION : SearchState.NO_GAME
            );
        } else {
            // An empty or all-blank query resets every flag, empties the list and shows stored
            // history if there is any.
            searchFlags = 0;
            gameListFragment.setGames(null);
            updateViewState(false, SearchState.NO_GAME);
            if (history != null && history.size() > 0) {
                historyLayout.setVisibility(View.VISIBLE);
                historyAdapter.replaceItems(history);
            }
        }
    }

    private void reportSearch(@NonNull String name) {
        Map<String, String> paraments = new HashMap<>();
        paraments.put("name", name);
        // The count is the history size before this query; for example, two stored queries give
        // "2", and none or null gives "0".
        if (history == null || history.isEmpty()) {
            paraments.put("count", "0");
        } else {
            paraments.put("count", history.size() + "");
        }
        StatReporter.reportEventWithMap(
                this,
                StatEvent.GAME_LIST_SEARCH_INPUT_ALL,
                paraments);
    }

    @Nullable
    private List<DisplayGame> searchGames(@NonNull String namePattern) {
        if (gameListManager == null) {
            return null;
        }
        // The manager is refreshed before each search; an empty result becomes null, so the caller
        // checks a single case.
        gameListManager.refreshAll(this);
        List<DisplayGame> result = gameListManager.searchGames(namePattern);
        return result.isEmpty() ? null : result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the current text without recording it, restoring the list or history whenever
        // the screen resumes.
        performSearch(false);
    }

    @Override
    protected void onDestroy() {
        // The flags are static, so they are cleared here. Pending delayed searches are removed
        // before the fields they use are nulled.
        searchFlags = 0;
        searchHandler.removeCallbacksAndMessages(null);
        searchHandler = null;
        Glide.get(this).clearMemory();
        textWatcher = null;
        noGameLayout = null;
        noGameText = null;
        tellUsButton = null;
        searchInput = null;
        gameListFragment = null;
        gameListManager = null;
        history = null;
        historyAdapter = null;
        super.onDestroy();
    }

    /**
     * empty decides whether the no-game panel shows, and state picks its variant. When empty is
     * false only visibility changes, and the image and text keep their last values.
     */
    private void updateViewState(boolean empty, SearchState state) {
        noGameLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        noGameText.setVisibility(empty ? View.VISIBLE : View.GONE);
        tellUsButton.setVisibility(empty && state == SearchState.NO_GAME ? View.VISIBLE : View.GONE);
        netRefreshText.setVisibility(empty && state == SearchState.NET_EXCEPTION ? View.VISIBLE : View.GONE);
        if (empty) {
            if (state == SearchState.NET_EXCEPTION) {
                errorPic.setImageDrawable(getDrawable(R.drawable.home_page_non_pic));
                noGameText.setCompoundDrawables(null, null, null, null);
                noGameText.setText(R.string.toast_message_net_error);
            } else {
                errorPic.setImageDrawable(getDrawable(R.drawable.game_list_search_pic));
                Drawable drawable = getDrawable(R.drawable.game_list_search_icon);
                noGameText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                noGameText.setText(R.string.string_no_exist);
            }
        }
    }

    /**
     * Reverses the order of the ';'-separated stored entries, so "a;b;c" gives [c, b, a]. It
     * returns the same cached list while the raw text is unchanged, and null when the text is
     * empty or null.
     */
    private List<String> loadHistory() {
        String raw = historyStore.getSearchHistory();
        if (cachedHistoryRaw != null && cachedHistoryRaw.equals(raw)) {
            return cachedHistory;
        } else {
            this.cachedHistoryRaw = raw;
        }

        if (!TextUtils.isEmpty(raw)) {
            List<String> result = new ArrayList<String>(5);
            String[] array = raw.split(";");
            for (int i = 0; i < array.length; ++i) {
                result.add(array[array.length - i - 1]);
            }
            cachedHistory = result;
            return result;
        }
        return null;
    }

    public void refreshGameList() {
        if (gameListFragment != null) {
            gameListFragment.refreshGames();
        }
    }

    /**
     * Delays performSearch through message 1; onMessage drops it if the activity is already gone.
     */
    private static class SearchHandler extends WeakHandler<ActivitySearchGame> {
        private SearchHandler(ActivitySearchGame host) {
            super(host);
        }

        @Override
        protected void onMessage(ActivitySearchGame o, Message msg) {
            if (!UiUtils.isActivityGone(o)) {
                o.performSearch(false);
            }
        }

        void scheduleSearch() {
            // Removing the pending message before posting again keeps at most one search queued.
            removeMessages(1);
            sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * Shows each stored query as a tappable item that searches it again.
     */
    private class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
        private List<String> items;

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            private HistoryViewHolder(View itemView) {
                super(itemView);
                this.textView = (TextView) itemView.findViewById(R.id.text_search_history);
            }
        }

        private SearchHistoryAdapter(List<String> items) {
            this.items = new ArrayList<>(5);
            if (items != null) {
                this.items.addAll(items);
            }
        }

        private void replaceItems(List<String> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public SearchHistoryAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
            return new SearchHistoryAdapter.HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchHistoryAdapter.HistoryViewHolder holder, final int position) {
            final String text = this.items.get(position);
            holder.textView.setText(text);
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText also fires the text watcher, so a second delayed search of the same
                    // text follows 500 ms later. The direct call shows results at once without
                    // recording the query.
                    searchInput.setText(text);
                    searchInput.setSelection(text.length());
                    performSearch(false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    private enum SearchState {
        NET_EXCEPTION,
        NO_GAME;
    }


}
