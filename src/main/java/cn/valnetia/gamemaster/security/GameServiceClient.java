/*
 * Static wrappers over a GameVpnService2 obtained from AppInitializer. Most methods fetch the
 * service anew on each call, return a fallback value when it is null, forward one call, and catch
 * RemoteException. The fallbacks and error handling differ from method to method: some log through
 * logException, which is gated by Logger; some use printStackTrace; and addWhiteListApps and
 * startGameAccel let RemoteException propagate. Static state outside this class is also changed:
 * AccelModeManager's saved mode index and AccelGameList.disableUpdate.
 */
package cn.valnetia.gamemaster.security;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.GameAccState;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;
import cn.valnetia.gamemaster.service.aidl.VpnAccState;
import cn.valnetia.gamemaster.service.aidl.VpnAccelGame;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.Logger;
import com.dalvolin.common.PlatformHook;
import com.dalvolin.common.data.AccelGame;

import java.util.ArrayList;
import java.util.List;

public class GameServiceClient implements PlatformHook {

    /**
     * The one shared instance. The class has no instance fields, so this object carries no state,
     * and every member below is static.
     */
    public static final GameServiceClient INSTANCE = new GameServiceClient();

    /**
     * May return null when no service is available, so every caller below checks the result before
     * use. Nothing is cached, so two calls in a row can see different results.
     */
    public static GameVpnService2 getService() {
        return AppInitializer.instance.getVpnService();
    }

    /**
     * Turns a missing service into a RemoteException, so callers that declare throws
     * RemoteException handle an absent service the same way as a failed binder call. The Log.e
     * here is written without the Logger gate that logError applies.
     */
    @NonNull
    private static GameVpnService2 getServiceOrThrow() throws RemoteException {
        GameVpnService2 service = AppInitializer.instance.getVpnService();
        if (service == null) {
            Log.e("DalvolinGame", "Service Interface not found");
            throw new RemoteException("Service Interface not found");
        }
        return service;
    }

    /**
     * Returns the service's getNetworkType() value. -1 covers both a missing service and a failed
     * call.
     */
    public static int getAccelState(String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "init()");
            return -1;
        }
        try {
            return service.getNetworkType();
        } catch (RemoteException e) {
            logException(tag, e);
        }
        return -1;
    }

    /**
     * Returns the service's getProgress() value, or -1 when the service is missing or the call
     * fails.
     */
    public static int getNetworkCheckResult(String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "networkCheck()");
            return -1;
        }
        try {
            return service.getProgress();
        } catch (RemoteException e) {
            logException(tag, e);
        }
        return -1;
    }

    /**
     * Maps the switch to a mode index, true to 1 and false to 0, then forwards the boolean to
     * setVerbose.
     */
    public static void setUnionAccelSwitch(boolean isOn, String tag) {
        // Nothing to do when the saved mode already matches
        if (AccelModeManager.getInstance().getSavedModeIndex() == (isOn ? 1 : 0)) {
            return;
        }
        // The index is saved before the service is checked, so it changes even when the service is
        // missing or setVerbose throws. For example, with a saved index of 0, a call with true
        // stores 1. A later call with true then returns early at the check above and does not
        // reach the service again.
        AccelModeManager.getInstance().setSavedModeIndex(isOn ? 1 : 0);
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "sendUnionAccelSwitch()");
            return;
        }
        try {
            service.setVerbose(isOn);
        } catch (RemoteException e) {
            logException(tag, e);
        }
    }

    /**
     * Returns isGameRunning(gameId) from the service. It returns false when the service is missing
     * or the call fails.
     */
    public static boolean hasValidNode2(int gameId, String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "hasValidNode()");
            return false;
        }
        boolean result = false;
        try {
            result = service.isGameRunning(gameId);
        } catch (RemoteException e) {
            logException(tag, e);
        }
        return result;
    }

    /**
     * Sends the package list to addPackages, tagged with location.ordinal(). The number sent
     * therefore depends on the order in which LocationType's constants are declared, and
     * reordering them changes what the service receives. Throws RemoteException when the service
     * is missing or the call fails. The list may be null, and it is passed on as null.
     */
    public static int addWhiteListApps(@NonNull LocationType location) throws RemoteException {
        GameVpnService2 service = getServiceOrThrow();
        List<String> packageNames = getNeedWhiteListPackageNames();
        if (Logger.isDebugLoggable("DalvolinGame")) {
            // A null list is logged as size -1, so a null list and an empty list can be told apart
            // in the debug output.
            Log.d("DalvolinGame", String.format("getPackageNamesIfNeedAddWhiteList() return %d", packageNames == null ? -1 : packageNames.size()));
        }
        return service.addPackages(location.ordinal(), packageNames);
    }

    /**
     * Returns null when there are no games at all. Otherwise it returns the package names of the
     * games whose isEnabled() is false. Each enabled game is left out of the list and instead
     * causes one stat report. For example, with A disabled and B enabled, the result is [A] and
     * one FAKE_ACCEL_GAME event labelled B is sent. If all games are enabled, the result is an
     * empty list, not null.
     */
    @Nullable
    private static List<String> getNeedWhiteListPackageNames() {
        GameItem[] games = GameListManager.getInstance().getGames();
        int listCount = games.length;
        if (listCount == 0) {
            return null;
        }
        // The capacity is the total game count, which is an upper bound because only disabled
        // games are added.
        List<String> list = new ArrayList<>(listCount);
        for (GameItem game : games) {
            if (!game.isEnabled()) {
                list.add(game.getPackageName());
            } else {
                addFakeAccelGame(AppMain.getContext(), StatReporter.StatEvent.FAKE_ACCEL_GAME, game.getPackageName());
            }
        }
        return list;
    }

    /**
     * Only sends a stat event labelled with the package name. The report is skipped when
     * AppMain.getContext() gives null.
     */
    private static void addFakeAccelGame(Context context, StatReporter.StatEvent e, String packageName) {
        if (context == null) {
            return;
        }
        StatReporter.reportEventWithLabel(context, e, packageName);
    }

    /**
     * Unwraps the gameAccState field of each VpnAccState, keeping the service's order. The result
     * is null when the service is missing, when the call fails, or when the service returns null
     * or an empty list, so callers never receive an empty list.
     */
    public static List<GameAccState> getVpnAccelGameStates(String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "getVpnAccelGameState()");
            return null;
        }
        try {
            List<VpnAccState> values = service.getAccStates();
            if (values == null || values.isEmpty()) {
                return null;
            }
            List<GameAccState> result = new ArrayList<>(values.size());
            for (VpnAccState vpnAccState : values) {
                result.add(vpnAccState.gameAccState);
            }
            return result;
        } catch (RemoteException e) {
            logException(tag, e);
        }
        return null;
    }

    /**
     * Forwards path, algoId and isCompress to setCompression unchanged. The tag is used only for
     * logging.
     */
    public static void setIsAccel2(String path, String algoId, boolean isCompress, String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "setIsAccel()");
            return;
        }
        try {
            service.setCompression(path, algoId, isCompress);
        } catch (RemoteException e) {
            logException(tag, e);
        }
    }

    /**
     * Returns isGameSupported(channel). The service check runs before the empty-channel check, but
     * both paths return false. A RemoteException goes to printStackTrace rather than logException,
     * so the tag is not used on that path and the output is not gated by Logger.
     */
    public static boolean isDownloadChannelEnabled(String tag, String channel) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "getEnableDownloadChannelStr()");
            return false;
        }
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        boolean result = false;
        try {
            result = service.isGameSupported(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the service's hasError() result. It returns false when the service is missing, and a
     * failed call is printed via printStackTrace.
     */
    public static boolean isSvipEnabled(String tag) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "isEnableSVIP()");
            return false;
        }
        boolean result = false;
        try {
            result = service.hasError();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Forwards gameId, abroadIPString, needResetTestTime and reportErrLog to setAccelerate in that
     * order. The tag is not sent to the service and is used only for logging.
     */
    public static void startNodeDetect2(int gameId, String abroadIPString, boolean needResetTestTime, String tag, boolean reportErrLog) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "startNodeDetect()");
            return;
        }
        try {
            service.setAccelerate(gameId, abroadIPString, needResetTestTime, reportErrLog);
        } catch (RemoteException e) {
            logException(tag, e);
        }
    }

    /**
     * Throwable.toString() gives the exception class name and message without a stack trace, so
     * only that one line reaches the log.
     */
    private static void logException(String tag, Exception e) {
        logError(tag, e.toString());
    }

    /**
     * Output is gated on Logger.isLoggable at ERROR level. Lines always go under the "DalvolinGame"
     * log tag, and the caller's tag becomes a bracketed prefix; for example, tag "Main" gives
     * "[Main] " followed by the message.
     */
    private static void logError(String tag, String message) {
        if (Logger.isLoggable("DalvolinGame", Log.ERROR)) {
            Log.e("DalvolinGame", "[" + tag + "] " + message);
        }
    }

    /**
     * Throws RemoteException when the service is missing or the call fails. Along with the game
     * fields, it passes a fixed package string and the result of
     * UserIdentifier.isCurrentUserId(gameName) as the last argument.
     */
    public static void startGameAccel(int gameId, String gameName, String packageName) throws RemoteException {
        GameVpnService2 service = getServiceOrThrow();
        service.connectGame(gameId, gameName, packageName, "com.dalvolin.gamemaster", UserIdentifier.isCurrentUserId(gameName));
    }

    /**
     * Only a snapshot: a later getService() call can still return null, so callers of the other
     * methods must keep their own null handling.
     */
    public static boolean isServiceAvailable() {
        return getService() != null;
    }

    /**
     * Fetches getRunningGames(isWifi) and keeps only the visible entries through filterAccelGames.
     * The result is null when the service is missing, when the call fails, or when the service
     * returns null. It can be an empty list when every entry is filtered out.
     */
    @Nullable
    public static List<AccelGame> getAccelGames(String tag, boolean isWifi) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable(tag, "init()");
            return null;
        }
        try {
            List<VpnAccelGame> list = service.getRunningGames(isWifi);
            if (list == null) {
                return null;
            }
            return filterAccelGames(list);
        } catch (RemoteException e) {
            logException(tag, e);
        }
        return null;
    }

    /**
     * Unlike getAccelGames, this returns every game unfiltered. A missing service or a failed call
     * yields null without any logging.
     */
    @Nullable
    public static List<AccelGame> getAccelGameList() {
        GameVpnService2 service = getService();
        if (service == null) {
            return null;
        }
        try {
            List<VpnAccelGame> list = service.getAccelGames();
            if (list == null) {
                return null;
            }
            List<AccelGame> result = new ArrayList<>(list.size());
            for (VpnAccelGame vpnAccelGame : list) {
                result.add(vpnAccelGame.accelGame);
            }
            return result;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Keeps the input order and copies out the accelGame of each visible item. Every item's
     * accelGame is read directly, so it must not be null.
     */
    public static List<AccelGame> filterAccelGames(@NonNull List<VpnAccelGame> accGames) {
        List<AccelGame> retList = new ArrayList<>(accGames.size());
        for (VpnAccelGame item : accGames) {
            AccelGame accelGame = item.accelGame;
            boolean filter;
            // The mode is checked again for each item, so a mode change during the loop affects
            // only the items after it. For example, with feature two on, an item whose
            // isVisibleInFeatureTwoMode() is true is kept even if isVisible() is false.
            if (UiUtils.isFeatureTwoOn()) {
                filter = accelGame.isVisibleInFeatureTwoMode();
            } else {
                filter = accelGame.isVisible();
            }
            if (filter) {
                retList.add(item.accelGame);
            }
        }
        return retList;
    }

    /**
     * Logs are written under the fixed tag "DalvolinGame", because this method takes no tag argument.
     */
    public static void setWifiAccelStrategy(int strategyId) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setWiFiAccelStrategy()");
            return;
        }
        try {
            // strategyId is passed to setNetworkType unchanged, with no range check here.
            service.setNetworkType(strategyId);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns -1 on a missing service or on failure, and logs under the tag "DalvolinSocketClient"
     * instead of "DalvolinGame".
     */
    public static int getLocalPort2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinSocketClient", "getLocalPort()");
            return -1;
        }
        try {
            // The service's getCurrentState() value is returned unchanged as the port.
            return service.getCurrentState();
        } catch (RemoteException e) {
            logException("DalvolinSocketClient", e);
            return -1;
        }
    }

    public static void setUserOperator2(@NonNull String gameName) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setUserOperator()");
            return;
        }
        try {
            service.stopGame(gameName);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns getDeviceId() from the service, or an empty string when the service is missing or
     * the call fails. Callers cannot tell a real empty value from a failure.
     */
    public static String getUserOperator2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getUserOperator()");
            return "";
        }
        try {
            return service.getDeviceId();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return "";
        }
    }

    /**
     * Returns getNodeName() from the service, or an empty string when the service is missing or
     * the call fails.
     */
    public static String isSameISPSetAndAuto2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "isSameISPSetAndAuto()");
            return "";
        }
        try {
            return service.getNodeName();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return "";
        }
    }

    /**
     * Calls the service's init() with no arguments.
     */
    public static void detectAccessDelay2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "detectAccessDelay()");
            return;
        }
        try {
            service.init();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns getPackageInfo(gameName), or null when the service is missing or the call fails.
     * This differs from the empty-string fallback of getUserOperator2, so callers must handle null
     * here.
     */
    public static String queryAccelEffect2(String gameName) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "queryAccelEffect()");
            return null;
        }
        try {
            return service.getPackageInfo(gameName);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return null;
        }
    }

    /**
     * Forwards appID to registerGame.
     */
    public static void startBindPc2(String appID) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "startBindPc()");
            return;
        }
        try {
            service.registerGame(appID);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Forwards testCode to setProgress unchanged.
     */
    public static void setDebugNDPPState(int testCode) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "debugSetNDPPState()");
            return;
        }
        try {
            service.setProgress(testCode);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Forwards the switch value to setDebug.
     */
    public static void setDebugMtkSwitch(boolean isOn) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "debugOnMTKSwitchChanged()");
            return;
        }
        try {
            service.setDebug(isOn);
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Calls pollStatus() on the service. It does nothing further when the service is missing.
     */
    public static void onAppFinish() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "onAPPFinish()");
            return;
        }
        try {
            service.pollStatus();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns getVersionName() from the service, or null when the service is missing or the call
     * fails.
     */
    public static String getMtkDeviceId2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getMtkDeviceId()");
            return null;
        }
        try {
            return service.getVersionName();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return null;
        }
    }

    /**
     * Returns isVpnActive() from the service, or false when the service is missing or the call
     * fails.
     */
    public static boolean isSupportMtk2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "isSupportMtk()");
            return false;
        }
        try {
            return service.isVpnActive();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return false;
        }
    }

    /**
     * Changes a static flag shared with AccelGameList before calling refresh().
     */
    public static void downloadAccGameList2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "downloadAccGameList()");
            return;
        }
        // The flag is cleared only once the service is known to exist. It stays cleared even if
        // refresh() then throws.
        AccelGameList.disableUpdate = false;
        try {
            service.refresh();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Calls restart() on the service, and logs a failure through logException.
     */
    public static void downloadMiscConfig2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "downloadMiscConfig()");
            return;
        }
        try {
            service.restart();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns getStartTime() as a long. The fallback is -1 when the service is missing or the call
     * fails.
     */
    public static long getTotalPCDualPathFlow2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getTotalPCDualPathFlow()");
            return -1;
        }
        try {
            return service.getStartTime();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return -1;
        }
    }

    /**
     * Returns getMode() from the service, or -1 when the service is missing or the call fails.
     */
    public static int getPCDualPathState2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getPCDualPathState()");
            return -1;
        }
        try {
            return service.getMode();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
            return -1;
        }
    }

    /**
     * Calls sync() on the service.
     */
    public static void closePCDualPath2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "closePCDualPath()");
            return;
        }
        try {
            service.sync();
        } catch (RemoteException e) {
            logException("DalvolinGame", e);
        }
    }

    /**
     * Returns isPaused() from the service. It returns false when the service is missing or the
     * call fails, and a failure goes to printStackTrace.
     */
    public static boolean isEnableJakiroPairing2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "isEnableJakiroPairing()");
            return false;
        }
        boolean result = false;
        try {
            result = service.isPaused();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Forwards all four arguments to setAccelerateOptions in the same order.
     */
    public static void updateAccNotify2(int gameId, String gameName, boolean isDualNetStart, boolean isVPNMode) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "updateAccNotify()");
            return;
        }
        try {
            service.setAccelerateOptions(gameId, gameName, isDualNetStart, isVPNMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns getStatus() from the service. Unlike the other int getters here, its fallback is 0,
     * not -1, so a missing service or a failed call looks the same as a real status of 0.
     */
    public static int getLastRequestMobileFdErrorCode2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getLastRequestMobileFdErrorCode()");
            return 0;
        }
        int result = 0;
        try {
            result = service.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encodes the switch as 1 or 0 and sends it to bindPort under the fixed key
     * "key_switch_triple_path".
     */
    public static void setThreeChannel2(boolean enable) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setThreeChannel()");
            return;
        }
        int parameter = enable ? 1 : 0;
        try {
            service.bindPort("key_switch_triple_path", parameter);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private, unlike the other wrappers, so only this package can trigger
     * resetSettings().
     */
    static void uploadAnnualReport2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "uploadAnnualReport()");
            return;
        }
        try {
            service.resetSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls clearCache() on the service.
     */
    public static void resetConnectionState2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "resetConnectionState()");
            return;
        }
        try {
            service.clearCache();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards gameID and ssid to bindGame.
     */
    public static void startWifiConnectDevicesDetect2(int gameID, String ssid) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "startWifiConnectDevicesDetect()");
            return;
        }
        try {
            service.bindGame(gameID, ssid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here tag is sent to startTunnel as data along with pingType, pingIP and count. The
     * missing-service path uses the fixed "DalvolinGame" tag, not this one.
     */
    public static void startPing2(int pingType, String pingIP, String tag, int count) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "startPing()");
            return;
        }
        try {
            service.startTunnel(pingType, pingIP, tag, count);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards gameID, packageName, ip and port to openPort in that order.
     */
    public static void startUDPSpeedDetect2(int gameID, String packageName, String ip, int port) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "startUDPSpeedDetect()");
            return;
        }
        try {
            service.openPort(gameID, packageName, ip, port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns getGameName(gameID), or null when the service is missing or the call fails.
     */
    @Nullable
    public static String getUDPSpeedDetectResult2(int gameID) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getUDPSpeedDetectResult()");
            return null;
        }
        try {
            return service.getGameName(gameID);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forwards the flag to the service's setLogEnabled.
     */
    public static void setAddSwitchAddress2(boolean addSwitchBindIP) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setAddSwitchAddress()");
            return;
        }
        try {
            service.setLogEnabled(addSwitchBindIP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards hotspotState to setTimeout unchanged.
     */
    public static void setHotspotState2(int hotspotState) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setHotspotState()");
            return;
        }
        try {
            service.setTimeout(hotspotState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns getLog() from the service, or null when the service is missing or the call fails.
     */
    @Nullable
    public static String getProxyPortForWebView2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "getProxyPortForWebView()");
            return null;
        }
        try {
            return service.getLog();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forwards event and state to setProxy in that order.
     */
    public static void sendEventToES2(String event, String state) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "sendEventToES()");
            return;
        }
        try {
            service.setProxy(event, state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void notifyESReport2(@NonNull String gameName) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "notifyESReport()");
            return;
        }
        try {
            service.unregisterGame(gameName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the mode flag to setIpv6.
     */
    public static void setVpnFullProxyMode2(boolean mode) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setVpnFullProxyMode()");
            return;
        }
        try {
            service.setIpv6(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the debug flag to setTrace.
     */
    public static void setJNIDebugMode2(boolean isDebugMode) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setJNIDebugMode()");
            return;
        }
        try {
            service.setTrace(isDebugMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls release() on the service.
     */
    public static void stopForegroundService2() {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "stopForegroundService()");
            return;
        }
        try {
            service.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the flag to setAutoMode. A missing service returns at once without calling
     * logServiceUnavailable.
     */
    public static void setLogEnabled(boolean isOpenLog) {
        GameVpnService2 service = getService();
        if (service == null) {
            return;
        }
        try {
            service.setAutoMode(isOpenLog);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns getToken(key, gameName). gameName may be null and is passed as is. A missing service
     * or a failed call gives null, and a missing service is not reported.
     */
    @Nullable
    public static String queryServiceValue(@NonNull String key, @Nullable String gameName) {
        GameVpnService2 service = getService();
        if (service == null) {
            return null;
        }
        try {
            return service.getToken(key, gameName);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forwards mode to setMtu unchanged.
     */
    public static void setVpnProxyMode2(int mode) {
        GameVpnService2 service = getService();
        if (service == null) {
            logServiceUnavailable("DalvolinGame", "setVpnProxyMode()");
            return;
        }
        try {
            service.setMtu(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void logServiceUnavailable(String tag, String methodName) {
    }
}
