/*
 * Opens system settings screens, and the Play Store page for a package. The tethering, Wi-Fi and
 * data-roaming methods each try one specific screen and, on ActivityNotFoundException, fall back
 * to openSettings. openSettings opens the general settings screen and gives up silently if that is
 * missing too. The Wi-Fi method picks a vendor-specific action by ROM type.
 */
package cn.valnetia.gamemaster.ui.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.security.RomUtils;
import com.dalvolin.common.util.PackageFilter;

public class SettingsLauncher {

    /**
     * Targets the tethering activity inside com.android.settings by explicit component, so a
     * settings app without that class falls back to general settings.
     */
    public static void openTetheringSettings(@NonNull Activity activity) {

        final Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_MAIN);
        ComponentName component = new ComponentName("com.android.settings",
                "com.android.settings.Settings$TetherSettingsActivity");
        intent.setComponent(component);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openSettings(activity);
        }
    }

    public static void openWifiSettings(Activity activity) {
        // Does nothing when UiUtils.isActivityGone(activity) is true; the same guard opens the
        // other Activity-based methods below.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        String action;
        RomUtils.RomType type = RomUtils.getRomInfo().type;
        // FUNTOUCH and OPPO ROM types get vendor action strings, and every other type uses the
        // standard Wi-Fi settings action; a missing vendor screen still falls back to general
        // settings.
        switch (type) {
            case FUNTOUCH:
                action = "vivo.wifi.settings.SMART_MORE_WIFI_ACCELERATE";
                break;
            case OPPO:
                action = "oppo.settings.WIFI_DUAL_SETTINGS";
                break;
            default:
                action = Settings.ACTION_WIFI_SETTINGS;
        }
        try {
            Intent intent = new Intent(action);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openSettings(activity);
        }
    }

    public static void openDataRoamingSettings(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openSettings(activity);
        }
    }

    public static void openSettings(Activity activity){
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // Last fallback, so an ActivityNotFoundException here is ignored and nothing opens.
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * The first toast shows before the launch attempt, so it appears even when the Play Store is
     * missing, followed then by a stat event and a failure toast. setPackage limits the intent to
     * the Play Store app, and FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void openGooglePlay(@NonNull Context ctx, @NonNull String pkg) {
        try{
            UiUtils.showToastRes(R.string.opening_google_play);
            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(PackageFilter.GOOGLE_PLAY_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            StatReporter.reportEvent(ctx, StatReporter.StatEvent.GAME_EDITGAME_TOAST_OPENFAIL);
            UiUtils.showToastRes(R.string.open_google_play_fail);
        }
    }
}
