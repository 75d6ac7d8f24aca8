/*
 * Shows a shortcut panel with installed, visible games in a paged grid; tapping one starts
 * acceleration for it and then launches it. If app initialisation has not run yet, a waiting
 * screen is shown and a poll re-runs every 100 ms until a VPN service exists, and only then is the
 * grid built. A tap looks up the game's uid through PackageManager and stores it in selectedGame.
 * It may then show an operator prompt or a device warning before accelHelper.applyAccel drives
 * AccelController through a SetupView. On success the game is marked active, a handler loop adds 5
 * to its duration every 5 seconds, and the game is launched.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.constants.AccelerateStatistics;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.event.StateDispatcher;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.accel.SessionStartHolder;
import cn.valnetia.gamemaster.ui.accel.progress.AccelController;
import cn.valnetia.gamemaster.ui.accel.progress.AccelView;
import cn.valnetia.gamemaster.ui.accel.progress.SetupView;
import cn.valnetia.gamemaster.ui.adapter.GamePageAdapter;
import cn.valnetia.gamemaster.ui.adapter.shortcut.factory.DefaultGridFactory;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.WeakHandler;
import com.dalvolin.common.data.GameServerLocation;

import java.util.ArrayList;
import java.util.List;

public class ActivityShortcut extends AppCompatActivity {

    /**
     * outerLayout closes the activity when tapped outside the grid, innerLayout is hidden while
     * waiting for initialisation, and progressGroup hosts the SetupView progress UI.
     */
    private ViewGroup outerLayout, innerLayout, progressGroup;
    private UiHandler handler;
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    /**
     * Page indicator dots keyed by page index; filled only when there is more than one page.
     */
    private SparseArray<ImageView> dotViews = new SparseArray<>();
    private int pageCount;
    private AccelView accelTask;
    private TextView startText;
    /**
     * The grid that was tapped; it is disabled while acceleration runs and re-enabled by
     * resetStartButton.
     */
    private AdapterView<?> clickedView;
    private View waitView;
    private MaterialHeader loadingHeader;
    /**
     * Filtered copy of the manager's game list; grid positions index into this list, not the
     * manager's.
     */
    private List<GameServerItem> games;
    @Nullable
    private SelectedGame selectedGame;
    private InitListener initListener;
    private final AccelPromptHelper accelHelper = new AccelPromptHelper() {

        @Override
        public void applyAccel(boolean perpetual) {
            if (selectedGame == null) {
                return;
            }
            AccelController accelController = AccelController.getInstance();
            // prepare runs before the SetupView is built and before start is called on the same
            // controller.
            accelController.prepare();
            accelTask = new SetupView(ActivityShortcut.this, progressGroup, new AccelView.ViewCallback() {
                @Override
                public void onSucceeded() {
                    // Only the first successful session sets the start time; later successes keep
                    // the earlier value.
                    SessionStartHolder.getInstance().setValueIfUnset(System.currentTimeMillis());
                    resetStartButton();
                    // Checked again because this callback runs after setup finishes and
                    // selectedGame may have changed by then.
                    if (selectedGame == null) {
                        return;
                    }
                    String curPackageName = selectedGame.entry.getServerId();
                    scheduleTimeout(curPackageName, selectedGame.entry.getLocation());
                    AccelEffectManager.getInstance().startQuery(selectedGame.entry);
                    // 保存最后加速的游戏
                    LoginHelper2.saveLastGameName(selectedGame.entry.getDefaultName());
                    startGame(curPackageName);
                }

                @Override
                public void onFailed(boolean isTimeoutErr) {
                    resetStartButton();
                    // On any failure, including a timeout, the button is reset and the shortcut
                    // panel closes.
                    finish();
                }

                @Override
                public void onClosed() {
                }
            });
            // The uid and serial captured at tap time are passed together with the game's own
            // settings.
            accelController.start(ActivityShortcut.this, selectedGame.uid, selectedGame.serial, selectedGame.entry.getSettings());
        }
    };

    /**
     * Clears accelTask so a finished or failed setup is no longer referenced, and re-enables the
     * tapped grid.
     */
    private void resetStartButton() {
        startText.setText(getResources().getString(R.string.app_name));
        clickedView.setEnabled(true);
        accelTask = null;
    }

    private void startGame(@NonNull final String packageName) {
        // showTutorialIfNeeded returns false when no tutorial prompt is shown, and the game is
        // then launched at once. Otherwise the prompt's callback decides between the tutorial and
        // the launch.
        if (!AccelPromptHelper.showTutorialIfNeeded(this, new AccelPromptHelper.PromptCallback() {
            @Override
            public void onAccept() {
                UiUtils.startActivity(ActivityShortcut.this, ActivityTutorial.class);
            }

            @Override
            public void onDecline() {
                ApkUtil.launchApp(ActivityShortcut.this, packageName);
            }
        })) {
            ApkUtil.launchApp(this, packageName);
        }
    }

    /**
     * 设置时长计时器
     *
     * @param game     指定游戏象的 ServerID
     * @param location 指定游戏象的 Location 字段
     */
    private void scheduleTimeout(String game, GameServerLocation location) {
        SupportedGameManager supportedGameManager = SupportedGameManager.getInstance();
        GameServerItem item = supportedGameManager.findGameAt(game, location);
        // No matching entry for this server ID and location means there is nothing to time.
        if (item == null) {
            return;
        }
        boolean active = item.isActive();
        // An already active game already has a timer, so a second loop is not started.
        if (active) {
            return;
        }
        item.setSelected(true, true); //将游戏状态设置为加速中
        // Records are written only when saveAccelTime reports a change.
        if (supportedGameManager.saveAccelTime(item, System.currentTimeMillis())) {
            supportedGameManager.saveRecords();
        }
        supportedGameManager.notifyLocationChanged(game, location, true);
        // The first tick fires after 5 s. Each tick adds 5 to the item's duration, so after four
        // ticks the duration has grown by 20.
        handler.sendMessageDelayed(handler.obtainMessage(UiHandler.WHAT_DURATION, item), 5 * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, 0);
        this.setContentView(R.layout.activity_shortcut);
        this.handler = new UiHandler(this);

        outerLayout = (ViewGroup) findViewById(R.id.whole_outter_layout);
        innerLayout = (ViewGroup) findViewById(R.id.whole_inner_layout);
        progressGroup = (ViewGroup) findViewById(R.id.progress_group);
        startText = (TextView) findViewById(R.id.text_start_accel);

        // Any state other than NOT_INIT builds the grid right away with no waiting screen.
        if (AppInitializer.instance.getInitState() != AppInitializer.InitState.NOT_INIT) { // 如果已经初始化过了，就不需要显示等待界面了
            setupGameList();
        } else {
            // 隐藏加速界面,显示等待界面
            innerLayout.setVisibility(View.GONE);
            findViewById(R.id.stub_waitting).setVisibility(View.VISIBLE);
            waitView = findViewById(R.id.wait_for_init);
            loadingHeader = (MaterialHeader) findViewById(R.id.wait_for_init_loading);
            loadingHeader.setRefreshColors(this, R.array.refresh_colors, R.color.color_game_11);
            loadingHeader.onUIRefreshBegin(null);
            // 检测初始化完成
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // init2 is called again on every poll until the VPN service appears.
                    AppInitializer.instance.init2(AppInitializer.StartType.OTHER_ACTIVITY, ActivityShortcut.this);
                    if (AppInitializer.instance.getVpnService() != null) {
                        loadingHeader.stopRefresh(null);
                        innerLayout.setVisibility(View.VISIBLE);
                        setupGameList();
                    } else {
                        // Re-posts the same Runnable, so polling repeats every 100 ms with no
                        // upper limit.
                        outerLayout.postDelayed(this, 100L);
                    }
                }
            };
            outerLayout.post(r);
        }
        this.initListener = new InitListener();
        // The listener is removed again in onDestroy; its onStarted ends the duration loop.
        StateDispatcher.getInstance().addItem(this.initListener);
        // Clears the cancelled flag that onDestroy of an earlier instance leaves set on the shared
        // controller.
        AccelController.getInstance().setCancelled(false);
    }

    private void setupGameList() {
        if (viewPager != null) {
            // 已经存在 ViewPager？可能是重入了
            return;
        }
        viewPager = (ViewPager) findViewById(R.id.shortcut_viewpager);
        dotLayout = (LinearLayout) findViewById(R.id.shortcut_layout_dot);
        outerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Copied so the removals below do not alter the manager's own list.
        games = new ArrayList<>(SupportedGameManager.getInstance().getGames()); //在这里clone一份

        // Walks backwards so that removing index i does not shift entries that have not been
        // checked yet.
        for (int i = games.size() - 1; i >= 0; i--) {
            GameServerItem gameItem = games.get(i);
            if (GameListManager.isAccelPackage(gameItem.getServerId()) || !gameItem.isVisible()) {
                games.remove(i);
            }
        }
        // An empty list shows the no-games stub, but the adapter is still attached with no pages.
        if (games.size() == 0) {
            View view = findViewById(R.id.stub_no_games);
            view.setVisibility(View.VISIBLE);
        }
        GamePageAdapter gamePageAdapter = new GamePageAdapter(games, new DefaultGridFactory());
        gamePageAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (progressGroup != null) {
                    progressGroup.setVisibility(View.VISIBLE);
                }
                // 每页 9 个游戏
                int idx = viewPager.getCurrentItem() * 9 + position;
                // For example, page 1, cell 2 gives 11; empty cells on a partial last page give an
                // index past the end and are ignored.
                if (idx >= games.size()) {
                    return;
                }
                GameServerItem root = games.get(idx);
                final Context context = view.getContext();
                AccelerateStatistics.reportAccelerateStart(context, AccelerateStatistics.AccelWay.SHORTCUT);
                AccelerateStatistics.reportActivation(context, root.getDefaultName());
                clickedView = parent;
                // Disabling the grid blocks a second tap while this one is handled;
                // resetStartButton re-enables it.
                parent.setEnabled(false);
                try {
                    PackageManager pm = getPackageManager();
                    // Throws NameNotFoundException when the package is not installed, which leaves
                    // selectedGame null.
                    ApplicationInfo appInfo = pm.getApplicationInfo(root.getServerId(), 0);
                    String serial = null;
                    // A game without a location gets a null serial.
                    if (root.getLocation() != null) {
                        serial = root.getLocation().getSerial();
                    }
                    selectedGame = new SelectedGame(root, appInfo.uid, serial);
                    String lable = appInfo.loadLabel(pm).toString();
                    StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.GAME_ACCELERATE_START, lable);
                    StatReporter.reportEventWithLabel(context, UserIdentifier.isVipValid()
                            ? StatReporter.StatEvent.GAME_ACCELERATE_START_PAY
                            : StatReporter.StatEvent.GAME_ACCELERATE_START_NOPAY, lable);

                } catch (PackageManager.NameNotFoundException e) {
                    selectedGame = null;
                    e.printStackTrace();
                }
                // The operator prompt is skipped when the network is already allowed or when the
                // "acclHint" dialog has been shown before.
                if (AccelPromptHelper.isNetworkAllowed() || ActivityMyOperate.isDialogShown(context, "acclHint")) {
                    checkAndAccelerate(ActivityShortcut.this);
                } else {
                    accelHelper.showOperatorPrompt(ActivityShortcut.this, new AccelPromptHelper.ConfirmCallback() {
                        @Override
                        public void onDone() {
                            checkAndAccelerate(ActivityShortcut.this);
                        }
                    });
                }
            }
        });
        viewPager.setAdapter(gamePageAdapter);
        // Read after setAdapter so setupDots and updateDots know how many pages exist.
        pageCount = gamePageAdapter.getPageCount();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setupDots();

        if (waitView != null) { // 移除 “正在初始化” 界面
            // Removal is posted so it runs after the current layout pass. It happens only when the
            // waiting screen was created, which also created loadingHeader.
            outerLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingHeader != null) {
                        outerLayout.removeView(waitView);
                        waitView = null;
                    }
                }
            });
        }
    }

    private void checkAndAccelerate(Activity activity) {

        // On affected devices the user chooses between the tutorial and going ahead with
        // acceleration anyway.
        if (AccelPromptHelper.isAffectedDevice()) {
            AccelPromptHelper.showMobileFdError(activity, new AccelPromptHelper.PromptCallback() {
                @Override
                public void onAccept() {
                    UiUtils.startActivityWithFrom(activity, ActivityTutorial.class, FragmentMain.fragmentToModeTutorial);
                }

                @Override
                public void onDecline() {
                    accelHelper.applyAccel(true);
                }
            });
        } else {
            accelHelper.applyAccel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StateDispatcher.getInstance().removeItem(this.initListener);
        // Marks the shared controller cancelled before reset, so work still in flight for this
        // screen is abandoned.
        AccelController.getInstance().setCancelled(true);
        AccelController.reset();
    }

    /**
     * Receives dispatcher start and stop events: a start ends the duration loop, and a stop
     * cancels acceleration.
     */
    private class InitListener implements StateDispatcher.StateListener {

        @Override
        public void onStarted() {
            // handler is created in onCreate, so an event that arrives earlier is ignored.
            if (handler != null) {
                handler.sendEmptyMessage(UiHandler.WHAT_INIT_END);
            }
        }

        @Override
        public void onStopped() {
            AccelController.getInstance().cancel();
        }
    }

    private void setupDots() {
        // A single page, or none, gets no dots; updateDots uses the same check.
        if (pageCount <= 1) { // 只有一页游戏，不用显示dot
            return;
        }
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = createDot();
            dotLayout.addView(dot, i);
            dotViews.append(i, dot);

            // Page 0 starts selected because the pager opens on its first page.
            if (i == 0) {
                dot.setImageResource(R.drawable.shape_shortcut_dot_selected);
            } else {
                dot.setImageResource(R.drawable.shape_shortcut_dot_unselected);
            }
            // Each dot except the last gets a right margin, so spacing appears only between dots.
            if (i != pageCount - 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dot.getLayoutParams();
                params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.space_size_5), 0);
                dot.setLayoutParams(params);
            }
        }
    }

    private void updateDots(int position) {
        if (pageCount <= 1) {
            return;
        }
        ImageView dot;
        for (int i = 0; i < pageCount; i++) {

            // Returns null for a page without a dot, which is skipped rather than failing.
            dot = dotViews.get(i, null);
            if (dot == null) {
                continue;
            }
            if (i == position) {
                dot.setImageResource(R.drawable.shape_shortcut_dot_selected);
            } else {
                dot.setImageResource(R.drawable.shape_shortcut_dot_unselected);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the helper is still enabled on return to this screen, its prompt is treated as
        // accepted and the helper is turned off.
        if (accelHelper.isEnabled()) {
            accelHelper.markAccepted();
            accelHelper.setEnabled(false);
        }
    }

    private ImageView createDot() {
        ImageView imageView = new ImageView(this);
        // Square dot, with both sides set to space_size_6.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.space_size_6),
                getResources().getDimensionPixelSize(R.dimen.space_size_6));
        imageView.setLayoutParams(params);
        return imageView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed both to the prompt helper and to the controller's VPN progress,
        // whatever the request code.
        accelHelper.handleEvent(requestCode);
        AccelController.getInstance().reportVpnProgress(requestCode, resultCode);
    }

    /**
     * Runs the duration loop and the init-end signal on the UI thread, passing the owning activity
     * to onMessage.
     */
    private static class UiHandler extends WeakHandler<ActivityShortcut> {

        private static final int WHAT_DURATION = 1;
        private static final int WHAT_INIT_END = 2;

        /**
         * Tick interval; it matches the 5 added per tick and the 5 s first delay in
         * scheduleTimeout.
         */
        private static final int DURATION_TIMEOUT_MS = 5 * 1000;

        UiHandler(ActivityShortcut owner) {
            super(owner);
        }

        @Override
        protected void onMessage(ActivityShortcut owner, Message msg) {
            switch (msg.what) {
                case WHAT_DURATION:
                    GameServerItem item = (GameServerItem) msg.obj;
                    item.setDuration(item.getDuration() + 5);
                    // Re-queues the same item, so the loop runs until WHAT_DURATION messages are
                    // removed.
                    sendMessageDelayed(obtainMessage(WHAT_DURATION, item), DURATION_TIMEOUT_MS);
                    break;
                case WHAT_INIT_END:
                    // Drops every pending duration tick, which ends the loop for whichever item it
                    // was timing.
                    removeMessages(WHAT_DURATION);
                    break;
            }
        }
    }

    /**
     * Holds what was resolved at tap time, the game entry, its app uid and its location serial
     * (possibly null), for use when acceleration starts and completes.
     */
    private static class SelectedGame {
        @NonNull
        public final GameServerItem entry;
        public final int uid;

        public final String serial;

        private SelectedGame(@NonNull GameServerItem entry, int uid, String serial) {
            this.entry = entry;
            this.uid = uid;
            this.serial = serial;

        }
    }
}
