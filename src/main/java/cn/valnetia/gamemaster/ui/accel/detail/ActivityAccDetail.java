/*
 * Hosts the acceleration detail screen. The open method builds the intent, and onCreate or
 * onNewIntent turns it into a FragmentAccDetail. The activity keeps the game's package name and
 * open type across recreation. The public callbacks onAccelRestart, onAccelSucceeded,
 * onAccelStopped and onAccelPanelClosed set the result returned to the caller, and the success and
 * stop callbacks also update the shared game and effect managers. VPN consent results arriving in
 * onActivityResult go straight to the AccelController singleton.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.accel.progress.AccelController;

/**
 * 加速详情页的宿主：承载 {@link FragmentAccDetail}，并把 VPN 授权结果转给加速流程。
 */
public class ActivityAccDetail extends ActivityBase {

    /**
     * These extra keys double as the keys under which onSaveInstanceState stores type and
     * packageName, and the package key also names the result extra in onAccelSucceeded.
     */
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_PACKAGE_NAME = "packageName";
    private static final String EXTRA_IS_ACCEL = "isAccel";
    /**
     * Tag of the single detail fragment; each showDetail call replaces it inside
     * android.R.id.content.
     */
    private static final String FRAGMENT_TAG = "acc_detail";

    /** Type of the last open; 1 opens the page to accelerate, 2 after a stop. */
    private int type;
    /**
     * Package name of the game on show; onNewIntent compares it, and the callbacks look it up in
     * SupportedGameManager.
     */
    private String packageName;

    /**
     * 打开加速详情页
     *
     * @param type           打开来源（2：停止加速后打开）
     * @param packageName    游戏包名
     * @param isAccelerating true 时进入页面后开始加速
     */
    public static void open(Activity activity, int type, String packageName, boolean isAccelerating) {
        // A null activity makes open do nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityAccDetail.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_IS_ACCEL, isAccelerating);
        // An open page of the same game is brought back instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the intent builds the fragment. After recreation the FragmentManager
        // restores the fragment itself, so only the two fields are read back.
        if (savedInstanceState == null) {
            showDetail(getIntent());
        } else {
            type = savedInstanceState.getInt(EXTRA_TYPE);
            packageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // TextUtils.equals counts two nulls as equal, so an intent without a package matches a
        // page opened without one.
        String newPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // The same game's page is kept as it is unless a new acceleration is asked for.
        if (TextUtils.equals(newPackage, packageName) && !intent.getBooleanExtra(EXTRA_IS_ACCEL, false)) {
            // Only the open type follows the new intent; if the intent has no type extra, the
            // current value stays.
            type = intent.getIntExtra(EXTRA_TYPE, type);
            return;
        }
        showDetail(intent);
    }

    private void showDetail(Intent intent) {
        // A missing type extra defaults to 1.
        type = intent.getIntExtra(EXTRA_TYPE, 1);
        packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        boolean isAccelerating = intent.getBooleanExtra(EXTRA_IS_ACCEL, false);
        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss lets this run from onNewIntent, which can arrive after the state
        // has been saved; a plain commit would throw IllegalStateException there.
        fm.beginTransaction()
                .replace(android.R.id.content,
                        FragmentAccDetail.newInstance(packageName, isAccelerating), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TYPE, type);
        outState.putString(EXTRA_PACKAGE_NAME, packageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system VPN consent dialog answers here; the request code carries the VPN kind.
        AccelController.getInstance().reportVpnProgress(requestCode, resultCode);
    }

    public int getType() {
        return type;
    }

    /**
     * 重新加速：重新开始时结果先置为取消，成功后再置为成功
     */
    public void onAccelRestart() {
        setResult(RESULT_CANCELED);
    }

    public void onAccelSucceeded() {
        // The caller receives RESULT_OK with the game's package name under the packageName key.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PACKAGE_NAME, packageName));
        // The game now counts as accelerating, as after a shortcut start: selected, its time recorded.
        SupportedGameManager manager = SupportedGameManager.getInstance();
        GameServerItem item = manager.findGame(packageName);
        // Only a game that is known and not yet selected is switched on; for a game that is
        // already selected, only the result is set.
        if (item != null && !item.isSelected()) {
            item.setSelected(true, true);
            // saveRecords runs only when saveAccelTime reports true.
            if (manager.saveAccelTime(item, System.currentTimeMillis())) {
                manager.saveRecords();
            }
            manager.notifyLocationChanged(item.getServerId(), item.getLocation(), true);
            // Its delay samples are recorded and the accelerating notification posted, as after a shortcut start.
            AccelEffectManager.getInstance().startQuery(item);
        }
    }

    public void onAccelStopped() {
        setResult(RESULT_CANCELED);
        // The tunnel closes with the last accelerating game.
        GameServerItem item = SupportedGameManager.getInstance().findGame(packageName);
        // A game that is unknown or not selected only gets the cancel result.
        if (item != null && item.isSelected()) {
            // The running-games count is read while this game is still selected. The close status
            // goes out only when at most one game remains and the VPN is reported running.
            if (SupportedGameManager.getInstance().getRunningGames().size() <= 1 && VpnPermissionHelper.isVpnRunning()) {
                VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.STOP_ACCEL);
            }
            // The rest mirrors onAccelSucceeded in reverse: the game is deselected, its delay
            // query stopped, and its location announced as off.
            item.setSelected(false, true);
            AccelEffectManager.getInstance().stopQuery(item);
            SupportedGameManager.getInstance().notifyLocationChanged(item.getServerId(), item.getLocation(), false);
        }
    }

    /**
     * 进度面板关闭（加速失败或被取消）
     */
    public void onAccelPanelClosed() {
        setResult(RESULT_CANCELED);
    }
}
