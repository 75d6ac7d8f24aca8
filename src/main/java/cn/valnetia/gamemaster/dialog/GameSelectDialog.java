/*
 * A bottom wheel picker: a vertical list in which the row nearest the list's vertical centre is
 * the current choice. onCreate builds the views. After the first layout pass, the list height
 * gives halfHeight and paddingCount, then the names and regions are built with an Other row and
 * null padding rows at both ends, and the adapter is attached. After 100 ms the first real row is
 * scrolled to the centre. When a touch-driven scroll stops, the list snaps to the nearest row.
 * scrollToItem records selectedGame and selectedRegion, and Confirm passes them to the listener.
 * The static show() attaches a listener that writes the choice into DiagnoseManager and opens the
 * diagnosis screen.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.DiagnoseManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.ActivityGameSpeedDiagnosis;
import cn.valnetia.gamemaster.ui.adapter.ProblemGameAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.file.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏选择弹窗
 */
public class GameSelectDialog extends AppDialog {

    private View rootView;
    /**
     * Runs in parallel with regions: index i in both lists describes the same row, and the padding
     * rows hold null in both.
     */
    private List<String> names = new ArrayList<>();
    /**
     * The list actually shown: presetGames if they were given, otherwise the supported games.
     */
    private List<GameServerItem> games;
    /**
     * Games given by {@link #show(Activity, List, List)}; null lists the supported games.
     */
    @Nullable
    private List<GameServerItem> presetGames;
    /**
     * The engine's games listed when there is no game list, by their row name.
     */
    private final Map<String, AccelGame> catalogueRows = new HashMap<>();
    /**
     * Holds "global", "china", "empty" for the Other row, or null for a padding row.
     */
    private List<String> regions = new ArrayList<>();

    private RecyclerView recyclerView;

    private int paddingCount = 0; //距离指定控件的上下间隙的个数(底部和头部空出的空间)
    private ProblemGameAdapter adapter;

    private int halfHeight; //选择器容器的高度的一半

    private String selectedGame; //选中的游戏名称
    private String selectedRegion; //选择的游戏的区域

    /**
     * Set by any touch and cleared when the idle handler uses it, so only scrolls that start from
     * a touch are snapped.
     */
    private boolean scrolledByUser = false;

    /**
     * Reused on each snap, so it is cleared before it is filled again.
     */
    private List<ItemDistance> candidates = new ArrayList<>();

    private OnGameSelectedListener listener;

    private Activity activity;

    private DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator();

    //item选择接口
    private ProblemGameAdapter.OnItemSelectListener adapterListener = new ProblemGameAdapter.OnItemSelectListener() {
        @Override
        public void onItemSelected(int position) {
            // A row reported by the adapter is brought to the centre and becomes the choice.
            scrollToItem(position);
        }
    };

    public GameSelectDialog(@NonNull final Activity activity) {
        super(activity, R.style.AppBottomDialogTheme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);

        initViews();
        bindButtons();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_problem_select_game, null);
        setContentView(rootView);

        //WheelView配置初始化
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dialog_problem_game_select_rv);
        // A vertical LinearLayoutManager is required, because scrollToItem and the scroll listener
        // cast to it.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        //选择器布局渲染完成之后回调方法
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除监听
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                halfHeight = recyclerView.getHeight() / 2;
                int itemHeight = DensityUtils.dpToPx(activity, 50.0F);
                // Counts how many rows fit in half the list, so the padding lets the first and
                // last real rows reach the centre. For example, a 600 px list with 150 px rows (50
                // dp at 3x density) gives (600/150 + 1)/2 = 2 rows.
                paddingCount = (recyclerView.getHeight() / itemHeight + 1) / 2;
                // loadGameList needs paddingCount from the line above, and setupList needs the
                // names that loadGameList builds, so this order must be kept.
                loadGameList();
                setupList(); //初始化样式

                //延迟性滚动到选中项目（列表建好之后）
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // paddingCount is the index of the first real row, just after the top
                        // padding.
                        scrollToItem(paddingCount);
                    }
                }, 100);
            }
        });
    }

    /**
     * 绑定按钮的点击事件
     */
    private void bindButtons() {
        rootView.findViewById(R.id.dialog_problem_game_select_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.dialog_problem_game_select_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row that scrollToItem recorded last, and its region.
                listener.onSelected(selectedGame, selectedRegion);
                dismiss();
            }
        });
    }

    /**
     * 获取游戏列表
     */
    private void loadGameList() {
        if(names == null){
            names = new ArrayList<>();
        }
        // Games handed in through show() take priority over the supported-games list.
        games = presetGames != null ? presetGames : SupportedGameManager.getInstance().getGames();
        if (games.isEmpty()) {
            // With no game list at all, the engine's catalogue is listed instead.
            final List<AccelGame> LOCAL_GAMES = GameServiceClient.getAccelGameList();
            Map<String, AccelGame> gameMap = new HashMap<>();
            // With no catalogue either, the list holds only the Other row and the padding.
            if(LOCAL_GAMES == null){
                addOtherOption();
                return;
            }
            for (AccelGame game : LOCAL_GAMES) {
                if (game != null && game.packageNames != null) {
                    String packageNames = "";
                    // Joins all package names with no separator to form the map key; for example,
                    // ["a.b", "c.d"] gives "a.bc.d". Games with the same joined key collapse into
                    // one entry, and the last one wins.
                    for (String pkg : game.packageNames) packageNames = String.format(packageNames + "%s", pkg);
                    gameMap.put(packageNames, game);
                }
            }

            // At most five global and five China games are taken. Which five depends on HashMap
            // iteration order, so the choice is not fixed.
            int globalCount = 5;
            int chineseCount = 5;
            for(Map.Entry<String, AccelGame> entry : gameMap.entrySet()){
                AccelGame game = entry.getValue();
                if (game.isGlobal() && globalCount > 0) {
                    names.add(game.appLabelCn);
                    // Keyed by label, so two games with the same appLabelCn keep only the later
                    // one, although both names appear in the list.
                    catalogueRows.put(game.appLabelCn, game);
                    regions.add("global");
                    globalCount--;
                }
            }

            //中国服务器的游戏
            for(Map.Entry<String, AccelGame> entry : gameMap.entrySet()){
                AccelGame game = entry.getValue();
                if (!game.isGlobal() && chineseCount > 0) {
                    names.add(game.appLabelCn);
                    catalogueRows.put(game.appLabelCn, game);
                    regions.add("china");
                    chineseCount--;
                }
            }
        } else {
            for (GameServerItem item : games) {
                names.add(item.getResolvedName());
                // Online games are marked "global", and all others "china".
                if (item.isOnline()) {
                    regions.add("global");
                } else {
                    regions.add("china");
                }
            }
        }
        addOtherOption();
    }

    /**
     * Adds the Other row, then the padding. For example, with paddingCount 2 and names [A, B], the
     * result is [null, null, A, B, Other, null, null].
     */
    private void addOtherOption() {
        names.add(activity.getString(R.string.problem_select_game_name_other));
        regions.add("empty");

        //头部预留出来的位置用null填充上
        for (int i = 0; i < paddingCount; i++) {
            // Each insert goes in at index 0, so the padding grows at the head while the real rows
            // shift down.
            names.add(0, null);
            regions.add(0, null);
        }

        //底部预留出来的位置用null填充上
        for (int i = 0; i < paddingCount; i++) {
            names.add(null);
            regions.add(null);
        }
    }

    /**
     * 当选择器闲置的时候，滚动到指定位置
     *
     * @param position 游戏列表的索引
     */
    private void scrollToItem(int position) {
        // The lowest allowed index is the first real row, so a padding row can never be chosen.
        if (position < paddingCount) {
            position = paddingCount;
        }

        // The highest allowed index is the last non-padding row, the Other row; for example, with
        // 7 rows and paddingCount 2, the limit is 7 - 2 - 1 = 4.
        if (position >= adapter.getItemCount() - paddingCount - 1) {
            position = adapter.getItemCount() - paddingCount - 1;
        }

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        // A row that is not laid out on screen has no view, and then nothing scrolls and the
        // choice stays as it was.
        View view = manager.findViewByPosition(position);
        if (view == null) {
            return;
        }

        int visibleHeight = view.getHeight() / 2;
        // dy moves the row's centre onto the list's centre; for example, top 400, height 150 and
        // halfHeight 300 give 400 - 300 + 75 = 175.
        int dy = view.getTop() - halfHeight + visibleHeight;

        // The choice is recorded at once, before the smooth scroll has finished.
        selectedGame = names.get(position);
        selectedRegion = regions.get(position);

        recyclerView.smoothScrollBy(0, dy, scrollInterpolator);
        adapter.setSelectedPosition(position);
    }

    private void setupList() {
        adapter = new ProblemGameAdapter(activity, names);
        adapter.setOnItemSelectListener(adapterListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //当滚动停止的时候校准滚动的位置
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager == null) {
                        return;
                    }

                    int firstVisible = manager.findFirstVisibleItemPosition();
                    int lastVisible = manager.findLastVisibleItemPosition();

                    // Takes the middle of the visible range as a first guess; for example, first 3
                    // and last 7 give 5.
                    int position = firstVisible + (lastVisible - firstVisible) / 2;

                    if (scrolledByUser) {
                        // The flag is cleared before scrollToItem, so the snap's own scroll ends
                        // idle without snapping again.
                        scrolledByUser = false;
                        candidates.clear();
                        //得到最迫切需要吸附的那个孩子
                        if (position != 0) {
                            // Compares the guessed row and its two neighbours by the distance from
                            // each row's centre to the list's centre; rows not laid out are
                            // skipped.
                            for (int k = position - 1; k < position + 2; k++) {
                                View child = recyclerView.getLayoutManager().findViewByPosition(k);
                                if (child != null) {
                                    int h = child.getHeight();
                                    int top = child.getTop();
                                    int childHalfHeight = top + h / 2;
                                    candidates.add(new ItemDistance(k, Math.abs(halfHeight - childHalfHeight)));
                                }
                            }

                            position = findClosest(candidates).position;
                        }

                        scrollToItem(position);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Every visible child is redrawn at each scroll step.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    child.invalidate();
                }
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrolledByUser = true;
                // Returning false lets RecyclerView still handle the touch and scroll; this
                // listener only marks the scroll as user-driven.
                return false;
            }
        });
    }

    /**
     * Uses <=, so on a tie the later candidate wins; the candidates are added in ascending k, so
     * that is the lower row on screen.
     */
    private ItemDistance findClosest(List<ItemDistance> candidates) {
        ItemDistance closest = candidates.get(0);
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).distance <= closest.distance) {
                closest = candidates.get(i);
            }
        }
        return closest;
    }


    /**
     * 内部数据结构
     */
    private class ItemDistance {

        public int position;//那个孩子被吸附

        public int distance;//距离远近

        public ItemDistance(int position, int distance) {
            this.position = position;
            this.distance = distance;
        }

    }

    @Override
    public void onStart() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager windowManager = window.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // The window spans the full display width and is anchored to the bottom.
        UiUtils.setWindowLayout(window, dm.widthPixels, 0, Gravity.BOTTOM, 0);
    }

    /**
     * 网络诊断：选择要诊断的游戏，选中后记下游戏名称、图标，打开诊断页。
     *
     * @param names 与 games 一一对应的游戏名称
     */
    public static void show(@NonNull final Activity activity, @NonNull final List<String> names,
                            @NonNull List<GameServerItem> games) {
        // Nothing is shown for an activity that UiUtils reports as gone.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // The copy means that later changes to the caller's list do not shift the indexes used by
        // the listener.
        final List<GameServerItem> items = new ArrayList<>(games);
        final GameSelectDialog dialog = new GameSelectDialog(activity);
        // Must be set before show(), because loadGameList reads it after the first layout. An
        // empty list still falls back to the catalogue.
        dialog.presetGames = items;
        dialog.setOnGameSelectedListener(new OnGameSelectedListener() {
            @Override
            public void onSelected(@NonNull String game, @Nullable String region) {
                // The chosen row is one of the games handed in, or of the engine's games the
                // dialog listed in their place.
                int index = names.indexOf(game);
                // Uses the caller's names list, not the dialog's padded one. The Other row and
                // catalogue rows are not in it, so they get a null item.
                GameServerItem item = (index >= 0 && index < items.size()) ? items.get(index) : null;
                AccelGame row = dialog.catalogueRows.get(game);
                DiagnoseManager manager = DiagnoseManager.getInstance();
                // The Other row diagnoses the network without a game.
                manager.setSsid(item == null && row == null ? null : game);
                // A handed-in game gives its title, a catalogue row gives its appIconUrl, and the
                // Other row gives null.
                manager.setOperator(item != null ? item.getTitle() : row != null ? row.appIconUrl : null);
                // Only handed-in games carry an icon, which is turned into a Bitmap here.
                manager.setIcon(item == null ? null : toBitmap(item.getIcon()));
                // True only for rows whose region is "global"; "china", "empty" and null all give
                // false.
                manager.setWifiConnected("global".equals(region));
                UiUtils.startActivity(activity, ActivityGameSpeedDiagnosis.class);
                // The calling activity is closed after the diagnosis screen is started.
                activity.finish();
            }
        });
        dialog.show();
    }

    @Nullable
    private static Bitmap toBitmap(@Nullable Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setOnGameSelectedListener(@NonNull OnGameSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnGameSelectedListener {
        void onSelected(@NonNull String game, @Nullable String region);
    }
}
