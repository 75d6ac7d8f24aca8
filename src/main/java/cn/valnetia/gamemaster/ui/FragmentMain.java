/*
 * Builds the home page from four parts: a grid of the visible supported games, the picked game
 * with its accelerate button, a tip line and a first-visit guide bubble. The game list is copied
 * from SupportedGameManager into games only when listDirty is set, and the manager's listener sets
 * it on updates and removals; refreshGames then keeps currentGame pointing into that list, and
 * updateAccelButton redraws the header from it. The accelerate button either opens the running
 * game's detail page or starts a LaunchTask whose steps end in accelHelper.applyAccel. Rebuilds
 * happen at once only while resumed; otherwise they wait for onResume or for the page becoming
 * visible. The public static flags and sizes are shared by every instance of this page.
 */
package cn.valnetia.gamemaster.ui;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.AccelerateStatistics;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DialogTaskManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.switchaccel.SwitchDialogManager;
import cn.valnetia.gamemaster.switchaccel.SwitchEshopAccelDialog;
import cn.valnetia.gamemaster.ui.accel.detail.ActivityAccDetail;
import cn.valnetia.gamemaster.ui.adapter.GameIconAdapter;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.launch.LaunchTask;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.tips.AccTipsPrefs;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import com.dalvolin.common.data.GameServerLocation;
import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 首页 (加速页)
 * <p>
 * Shows the game to boost with the accelerate button, the user's supported games (tap one to pick
 * it) and one tip line (VIP, then Wi-Fi, each once per session). The button opens the
 * acceleration page of the picked game, starting acceleration when it is not running yet.
 */
public class FragmentMain extends Fragment {

    /** "from" extra of ActivityTutorial when the mode tutorial is opened from the home page. */
    public static final String fragmentToModeTutorial = "fragment_main_to_mode_tutorial";

    /** Game asked for (search, link, auto download) that is not in the supported list yet. */
    public static String pendingPackageName;

    /** Icon cell size of the game grid, set from the screen width; 0 until the page is built. */
    public static int iconWidth;
    /**
     * Kept equal to iconWidth, so the icon cells are square.
     */
    public static int iconHeight;
    /** Icon corner level: the frames round by radiusLevel * 0.21875 px. */
    public static int radiusLevel;

    /** One-time prompts of this session. */
    public static boolean sharePromptShown;
    /**
     * Set true when the tip is shown, not when it is dismissed; being static, it holds for every
     * instance of this page.
     */
    public static boolean wifiTipShown;
    /**
     * Works like wifiTipShown, but onLoginUserChanged resets it so a new account can see the VIP
     * offer.
     */
    public static boolean vipPromptShown;

    /**
     * Key under which AccTipsPrefs records that the guide bubble was closed.
     */
    private static final String TIP_ACCEL_GUIDE = "main_accel_guide";
    /**
     * Used both as the grid's span count and to split the screen width in computeIconSize.
     */
    private static final int GRID_COLUMNS = 4;

    /** Opens the game search. */
    public Button searchButton;

    /**
     * Anchor for the snackbar; it is null before onCreateView, which showUpdateSnackbar checks.
     */
    private View rootView;
    private TextView accelButton;
    private TextView accelStateText;
    private TextView currentGameName;
    private ImageView currentGameIcon;
    private View tipLayout;
    private TextView tipText;
    private View accelReportTip;
    private View emptyGamesView;
    private ViewGroup popupContainer;
    /**
     * The guide bubble while it sits in popupContainer; a non-null value blocks a second bubble
     * and is what hidePopup tests.
     */
    @Nullable
    private View popupView;
    private RecyclerView gameListView;

    /**
     * The same list object is handed to the grid adapter, so refreshGames clears and refills it in
     * place and then notifies the adapter instead of replacing it.
     */
    private final List<GameServerItem> games = new ArrayList<>();
    private GameIconAdapter gameAdapter;
    /**
     * The picked game; refreshGames resets it to pickDefaultGame whenever it is null or no longer
     * in games.
     */
    @Nullable
    private GameServerItem currentGame;

    /**
     * True between onResume and onPause; it decides whether list changes rebuild at once or wait.
     */
    private boolean resumed;
    /**
     * Task of the last launch started by onAccelClick; applyAccel reads its game, so a newer
     * launch replaces the game the prompts end with.
     */
    @Nullable
    private LaunchTask launchTask;

    /**
     * Ends the launch steps of the picked game: its acceleration page opens and starts.
     */
    private final AccelPromptHelper accelHelper = new AccelPromptHelper() {
        @Override
        public void applyAccel(boolean disableToast) {
            // disableToast is ignored; nothing opens when no launch has started or the activity is
            // gone.
            Activity activity = getActivity();
            GameServerItem game = launchTask == null ? null : launchTask.getGame();
            if (game == null || UiUtils.isActivityGone(activity)) {
                return;
            }
            // Passes true as the last argument, where onAccelClick passes false for a game that is
            // already running.
            ActivityAccDetail.open(activity, 1, game.getServerId(), true);
        }
    };
    /** Set by markAbstract: the game list changed and is rebuilt on the next refresh. */
    private boolean listDirty = true;

    /**
     * Only onUpdated and onGameRemoved mark the list for a rebuild; time ticks and location
     * changes just redraw the header, because the list itself is unchanged.
     */
    private final SupportedGameManager.GameListListener gameListListener = new SupportedGameManager.GameListListener() {
        @Override
        public void onUpdated() {
            markAbstract();
        }

        @Override
        public void onTimeTick(int restTimeCount) {
            updateAccelButton();
        }

        @Override
        public void onGameRemoved(@NonNull GameServerItem game) {
            // Compared by identity; clearing it lets the next rebuild choose a default game
            // instead of keeping the removed one.
            if (game == currentGame) {
                currentGame = null;
            }
            markAbstract();
        }

        @Override
        public void onLocationChanged(@NonNull String packageName, @Nullable GameServerLocation location, boolean didAccelSuccess) {
            updateAccelButton();
        }
    };

    /**
     * Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05".
     */
    @NonNull
    public static String formatElapsedTime(long seconds) {
        // Negative input is clamped, so -5 gives "00:00:00"; hours are not wrapped, so 360000
        // gives "100:00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogTaskManager.getInstance().attach(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        computeIconSize();
        searchButton = (Button) rootView.findViewById(R.id.main_search_button);
        accelButton = (TextView) rootView.findViewById(R.id.main_accel_button);
        accelStateText = (TextView) rootView.findViewById(R.id.main_accel_state);
        currentGameName = (TextView) rootView.findViewById(R.id.main_current_game_name);
        currentGameIcon = (ImageView) rootView.findViewById(R.id.main_current_game_icon);
        tipLayout = rootView.findViewById(R.id.main_tip_layout);
        tipText = (TextView) rootView.findViewById(R.id.main_tip_text);
        accelReportTip = rootView.findViewById(R.id.main_accel_report_tip);
        emptyGamesView = rootView.findViewById(R.id.main_empty_games);
        popupContainer = (ViewGroup) rootView.findViewById(R.id.main_popup_container);
        gameListView = (RecyclerView) rootView.findViewById(R.id.main_game_list);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.isRepeatClick(v)) {
                    return;
                }
                UiUtils.startActivity(getActivity(), ActivitySearchGame.class);
            }
        });
        accelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.isRepeatClick(v)) {
                    return;
                }
                onAccelClick();
            }
        });
        emptyGamesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no games, tapping the empty view switches to the game list tab, the same as
                // the button does when no game is picked.
                openGameList();
            }
        });
        accelReportTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip is hidden first, so it is gone when the user comes back from the report,
                // until showAccelReportTip shows it again.
                setAccelTipVisible(false);
                UiUtils.startActivity(getActivity(), ActivityAccEffectReport.class);
            }
        });

        gameListView.setLayoutManager(new GridLayoutManager(getContext(), GRID_COLUMNS));
        gameAdapter = new GameIconAdapter(getContext(), games, null) {
            @Override
            public void bindIconHolder(final IconViewHolder viewHolder, int position) {
                super.bindIconHolder(viewHolder, position);
                // A tap picks the game of this cell.
                viewHolder.itemView.findViewById(R.id.game_icon_frame).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The game is read from the holder at tap time, so a recycled cell picks
                        // the game it shows now and not the one it was first bound to.
                        GameServerItem game = viewHolder.getGame();
                        if (game != null) {
                            selectGame(game);
                        }
                    }
                });
            }
        };
        gameListView.setAdapter(gameAdapter);

        // Registered per view and paired with removeItem in onDestroyView, so a recreated view
        // does not leave a second listener behind.
        SupportedGameManager.getInstance().addItem(gameListListener);
        Activity activity = getActivity();
        if (activity != null) {
            SwitchDialogManager.init(activity, this);
        }
        // Forced true so a new view always starts from a fresh copy of the manager's list, even if
        // no change was reported while it was gone.
        listDirty = true;
        refreshGames();
        return rootView;
    }

    /**
     * Four cells across the screen; an icon takes 70 % of its cell.
     */
    private void computeIconSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080 px wide screen the cell is 1080 / 4 = 270, the icon is 270 * 7 / 10 = 189 and
        // radiusLevel is 189; integer division drops any fraction.
        int cell = dm.widthPixels / GRID_COLUMNS;
        iconWidth = cell * 7 / 10;
        iconHeight = iconWidth;
        radiusLevel = iconWidth;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from the operator settings the prompt left open: the launch goes on.
        if (accelHelper.isEnabled()) {
            accelHelper.markAccepted();
            // Switched off straight away, so later starts do not accept again.
            accelHelper.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before refreshGames, so listener calls from here on rebuild at once.
        resumed = true;
        StatReporter.reportEvent(getContext(), StatReporter.StatEvent.PAGE_HOMEPAGE_START);
        refreshGames();
        updateTip();
        showAccelGuideIfNeeded();
        DialogTaskManager.getInstance().toggleVisibleCheck(true);
    }

    @Override
    public void onPause() {
        // Cleared before super, so list changes from now on only set listDirty.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        SupportedGameManager.getInstance().removeItem(gameListListener);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may report visibility before the page is resumed; in that case onResume does
        // the refresh instead.
        if (isVisibleToUser && resumed) {
            refreshGames();
            updateTip();
        }
    }

    public boolean isResumedFlag() {
        return resumed;
    }

    /**
     * Resumed, shown and the current page of the pager: queued home dialogs may show.
     */
    public boolean isUserVisible() {
        // All three are needed, because the pager can keep a neighbouring page resumed and visible
        // while it is not the current page.
        return resumed && isVisible() && getUserVisibleHint();
    }

    /**
     * Marks the game list changed and rebuilds it at once while the page is shown.
     */
    public void markAbstract() {
        listDirty = true;
        // While paused only the flag is left set; onResume or the page becoming visible does the
        // rebuild.
        if (resumed) {
            refreshGames();
        }
    }

    /**
     * Enables the accelerate button again and shows the state of the picked game.
     */
    public void clickButtonReset() {
        // Null before the view exists; this method is also run by the one-second timer from
        // onAccelClick.
        if (accelButton != null) {
            accelButton.setEnabled(true);
        }
        updateAccelButton();
    }

    public void onLoginUserChanged(@Nullable SessionInfo sessionInfo) {
        // A new account may be VIP: the VIP prompt is asked again, and the button state follows.
        vipPromptShown = false;
        clickButtonReset();
        updateTip();
    }

    /**
     * A game found by search or opened by a link: picked and boosted when it is supported, else
     * kept pending and looked up in the game list.
     */
    public void onGameSearchResult(@Nullable String packageName) {
        // Null and empty names are ignored: nothing is picked and nothing is kept pending.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        GameServerItem game = SupportedGameManager.getInstance().findGame(packageName);
        if (game != null) {
            pendingPackageName = null;
            selectGame(game);
            // A found game is boosted straight away, not just picked.
            onAccelClick();
        } else {
            // Replaces any earlier pending name; here it is cleared only when a later search finds
            // a supported game.
            pendingPackageName = packageName;
            Activity activity = getActivity();
            if (activity != null) {
                GameListFactory.openGameList(activity, "extra_to_update_game");
            }
        }
    }

    @Nullable
    public View getPopupView() {
        return popupView;
    }

    /**
     * After the game library was refreshed: tells the user, with a way to the updated games.
     */
    public void showUpdateSnackbar(boolean updated) {
        // Does nothing for false or before the view exists, because the snackbar needs rootView as
        // its anchor.
        if (!updated || rootView == null) {
            return;
        }
        StatReporter.reportEvent(getContext(), StatReporter.StatEvent.PAGE_HOMEPAGE_GAMEUPDATE);
        Snackbar.make(rootView, R.string.main_update_snackbar, Snackbar.LENGTH_LONG)
                .setAction(R.string.main_update_snackbar_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUpdatedGames();
                    }
                })
                .show();
    }

    private void openUpdatedGames() {
        // Held in a final local because the permission callbacks run later and need it.
        final Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // The list opens only when storage write access is granted; a denial shows the settings
        // dialog instead.
        PermissionManager.getInstance().requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequest() {
                    @Override
                    public void onAllGranted() {
                        GameListFactory.openGameList(activity, "extra_snack_bar_to_update_games");
                    }

                    @Override
                    public void onDenied(String permission) {
                        PermissionManager.showSettingsDialog(activity, false);
                    }
                });
    }

    /**
     * The day/week accel report is ready.
     */
    public void showAccelReportTip() {
        setAccelTipVisible(true);
    }

    public void setAccelTipVisible(boolean visible) {
        if (accelReportTip != null) {
            UiUtils.setVisibilityIfChanged(accelReportTip, visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showEshopAccelDialog(@NonNull SwitchEshopAccelDialog.PopupType type) {
        SwitchEshopAccelDialog.show(getActivity(), type);
    }

    /**
     * A game was downloaded for the user: it waits as the pending game while the mode tutorial
     * explains how to boost it.
     */
    public void fragmentToModeTutorial(@Nullable DisplayGame game) {
        if (game != null) {
            // A null game still opens the tutorial and leaves any pending name as it was.
            pendingPackageName = game.getPackageName();
        }
        Activity activity = getActivity();
        if (!UiUtils.isActivityGone(activity)) {
            UiUtils.startActivityWithFrom(activity, ActivityTutorial.class, fragmentToModeTutorial);
        }
    }

    private void refreshGames() {
        // Without an adapter or a pending change only the header is redrawn, which also serves the
        // time and state updates.
        if (gameAdapter == null || !listDirty) {
            updateAccelButton();
            return;
        }
        listDirty = false;
        games.clear();
        for (GameServerItem item : SupportedGameManager.getInstance()) {
            // Only visible games go in, so a picked game that became hidden counts as gone in the
            // check below.
            if (item.isVisible()) {
                games.add(item);
            }
        }
        gameAdapter.notifyDataSetChanged();
        UiUtils.setVisibilityIfChanged(emptyGamesView, games.isEmpty() ? View.VISIBLE : View.GONE);
        // Suppose the picked game was removed and games is [A, B] with B running: currentGame
        // becomes B, and with neither running it becomes A.
        if (currentGame == null || !games.contains(currentGame)) {
            currentGame = pickDefaultGame();
        }
        updateAccelButton();
    }

    /**
     * The running game, else the first of the list.
     */
    @Nullable
    private GameServerItem pickDefaultGame() {
        // In list order the first running game wins; an empty list gives null, which the header
        // shows as no game.
        for (GameServerItem item : games) {
            if (item.isSelected()) {
                return item;
            }
        }
        return games.isEmpty() ? null : games.get(0);
    }

    private void selectGame(@NonNull GameServerItem game) {
        // The change statistic fires only for a different game; tapping the picked one again just
        // redraws.
        if (game != currentGame) {
            StatReporter.reportEvent(getContext(), StatReporter.StatEvent.PAGE_HOMEPAGE_ICON_SLIDE_CHANGEGAME);
        }
        currentGame = game;
        updateAccelButton();
    }

    private void updateAccelButton() {
        // All the header views are found together in onCreateView, so this one check covers them.
        if (accelButton == null) {
            return;
        }
        GameServerItem game = currentGame;
        if (game == null) {
            currentGameName.setText(R.string.main_no_game);
            currentGameIcon.setImageResource(R.drawable.game_list_loading_icon);
            accelButton.setText(R.string.main_accel_button_add_game);
            accelStateText.setText(R.string.main_accel_state_no_game);
            return;
        }
        currentGameName.setText(game.getDefaultName());
        if (game.getIcon() != null) {
            currentGameIcon.setImageDrawable(game.getIcon());
        } else {
            currentGameIcon.setImageResource(R.drawable.game_list_loading_icon);
        }
        // Here isSelected marks a game as running; it chooses the boosting text and puts the
        // game's name in the state line.
        if (game.isSelected()) {
            accelButton.setText(R.string.main_accel_button_boosting);
            accelStateText.setText(getString(R.string.main_accel_state_active, game.getDefaultName()));
        } else {
            accelButton.setText(R.string.main_accel_button_start);
            accelStateText.setText(R.string.main_accel_state_idle);
        }
    }

    /**
     * No game: the game list opens to add one. Else the acceleration page of the picked game,
     * starting acceleration when it is not running.
     */
    private void onAccelClick() {
        // Any tap on the button also closes the guide bubble and records it as seen.
        hidePopup();
        Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        GameServerItem game = currentGame;
        // With no game the button adds one instead of accelerating.
        if (game == null) {
            StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_HOMEPAGE_GAMEADD_CLICK);
            openGameList();
            return;
        }
        // Disabled until the page comes back (clickButtonReset), so a double tap starts one page.
        accelButton.setEnabled(false);
        // The timer re-enables the button after one second, even when no page returns.
        accelButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickButtonReset();
            }
        }, 1000);
        // For a running game the detail page opens with false as the last argument; nothing is
        // launched or reported.
        if (game.isSelected()) {
            ActivityAccDetail.open(activity, 1, game.getServerId(), false);
            return;
        }
        AccelerateStatistics.reportAccelerateStart(activity, AccelerateStatistics.AccelWay.MAIN_PAGE);
        AccelerateStatistics.reportActivation(activity, game.getDefaultName());
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.GAME_ACCELERATE_START, game.getDefaultName());
        // The operator and anti-offline prompts come first; applyAccel then opens the page that
        // accelerates.
        launchTask = new LaunchTask();
        // launchTask is replaced before the launch, so applyAccel finds this game.
        game.launch(launchTask, activity, accelHelper, this);
    }

    private void openGameList() {
        Activity activity = getActivity();
        // Works only inside ActivityMain; elsewhere the call does nothing.
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).setCurrentTab(ActivityMain.adjustTabIndex(activity, 1));
        }
    }

    /**
     * One tip at a time: the VIP offer for non-members, else the Wi-Fi hint off Wi-Fi; each is
     * shown once per session.
     */
    private void updateTip() {
        if (tipLayout == null) {
            return;
        }
        // VIP is checked first, and each branch sets its flag when it shows, so one call shows at
        // most one tip. For example, a non-VIP user on mobile data sees the VIP tip on one resume
        // and the Wi-Fi tip, replacing it, on the next. When neither tip is due, the tip on screen
        // stays as it was. The Wi-Fi tip needs a connection that is not Wi-Fi, so being offline
        // shows nothing.
        if (!vipPromptShown && !UserIdentifier.isVipOrFree()) {
            vipPromptShown = true;
            showTip(R.string.main_tip_vip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.setVisibilityIfChanged(tipLayout, View.GONE);
                    UiUtils.startActivity(getActivity(), ActivityVip.class);
                }
            });
        } else if (!wifiTipShown && NetworkInfoProvider.getInstance().isConnected()
                && !NetworkInfoProvider.getInstance().isWifi()) {
            wifiTipShown = true;
            showTip(R.string.main_tip_wifi, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.setVisibilityIfChanged(tipLayout, View.GONE);
                }
            });
        }
    }

    private void showTip(int textRes, View.OnClickListener listener) {
        tipText.setText(textRes);
        // The click listener is replaced with each tip, so the layout always acts for the text it
        // shows.
        tipLayout.setOnClickListener(listener);
        UiUtils.setVisibilityIfChanged(tipLayout, View.VISIBLE);
    }

    /**
     * First visit: a bubble over the accelerate button; a tap anywhere on it closes it for good.
     */
    private void showAccelGuideIfNeeded() {
        // Skipped while a bubble is up, when there is no container, or once the guide has been
        // closed before.
        if (popupView != null || popupContainer == null || AccTipsPrefs.getInstance().isShown(TIP_ACCEL_GUIDE)) {
            return;
        }
        View guide = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_accel_guide, popupContainer, false);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });
        popupContainer.addView(guide);
        popupContainer.setVisibility(View.VISIBLE);
        // The guide is recorded as seen only in hidePopup, when it is closed, and not here.
        popupView = guide;
    }

    private void hidePopup() {
        if (popupView != null && popupContainer != null) {
            popupContainer.removeView(popupView);
            popupContainer.setVisibility(View.GONE);
            popupView = null;
            // Recording it here means a tap on the bubble and a tap on the accelerate button both
            // close it for good.
            AccTipsPrefs.getInstance().setShown(TIP_ACCEL_GUIDE);
        }
    }
}
