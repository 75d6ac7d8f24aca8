/*
 * Asks the launcher to add a home-screen shortcut that opens ActivityShortcut, with an icon built
 * from the installed supported games. createShortcut checks the game list and has createIconBitmap
 * draw the icon. It then uses the pinned-shortcut API when the launcher supports it and the legacy
 * install broadcast otherwise.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.gamelist.GameListManager;

import java.util.List;

public class ShortcutHelper {

    /**
     * NO_GAME_FOUND is returned before any bitmap or request is made; OK means only that the
     * request was sent.
     */
    public enum ShortcutResult {OK, NO_GAME_FOUND}

    /**
     * 创建快捷方式
     *
     * @param context 上下文
     */
    public static ShortcutResult createShortcut(Context context) {
        List<GameServerItem> gameList = SupportedGameManager.getInstance().getGames();
        if (gameList.size() == 0) {
            return ShortcutResult.NO_GAME_FOUND;
        }
        Bitmap iconBitmap = createIconBitmap(context, gameList);
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Intent shortcutIntent = new Intent(context, ActivityShortcut.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(context, "cn.valnetia.gamemaster.shortcut")
                    .setIcon(IconCompat.createWithBitmap(iconBitmap))
                    .setShortLabel(context.getString(R.string.app_shortcut_name))
                    .setIntent(shortcutIntent).build();
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfoCompat, null);
        } else {
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // The legacy broadcast asks the launcher not to duplicate an existing shortcut, and
            // the target carries FLAG_ACTIVITY_NEW_TASK because the launcher starts it outside
            // this app's task.
            intent.putExtra("duplicate", false);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_shortcut_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            Intent shortcutIntent = new Intent(AppMain.getContext(), ActivityShortcut.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra("data", "create shortcut");
            context.sendBroadcast(intent);
        }
        return ShortcutResult.OK;
    }

    /**
     * The server id is used as a package name; a package that is not installed yields null, which
     * the caller skips.
     */
    @Nullable
    private static Drawable getAppIcon(@NonNull PackageManager pm, @NonNull String serverId) {
        try {
            return pm.getApplicationIcon(serverId);
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    /**
     * The bitmap takes the background's intrinsic size and the background is drawn first; without
     * a PackageManager only the background is returned.
     */
    private static Bitmap createIconBitmap(Context context, List<GameServerItem> gameList) {
        // 准备通用数据
        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.shortcut_icon_bg_96);
        int width = bgDrawable.getIntrinsicWidth();
        int height = bgDrawable.getIntrinsicHeight();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bgDrawable.setBounds(0, 0, width, height);
        bgDrawable.draw(canvas);

        PackageManager pm = context.getPackageManager();
        if (pm != null) {

            // For a width of 96, each grid cell is 32, each icon 16 and space 8, so icons start at
            // 16, 40 and 64 and the last one ends 16 pixels from the edge; rows use the same
            // width-based sizes.
            int gameIconGridWidth = width / 3;
            int gameIconWidth = gameIconGridWidth / 2;
            int space = (gameIconGridWidth - gameIconWidth) / 2;
            int x;
            int y;

            // 把9个游戏的图标画到画布上
            int drawCount = 0;
            // Only drawn icons advance drawCount, so skipped accel packages, uninstalled packages
            // and icons without an intrinsic size leave no gaps; slots fill left to right, then
            // top to bottom.
            for (GameServerItem item : gameList) {
                String packageName = item.getServerId();
                if (GameListManager.isAccelPackage(packageName)) {
                    continue;
                }
                Drawable appIconDrawable = getAppIcon(pm, packageName);
                if (appIconDrawable == null) {
                    continue;
                }
                int appIconWidth = appIconDrawable.getIntrinsicWidth();
                int appIconHeight = appIconDrawable.getIntrinsicHeight();
                if (appIconWidth <= 0 || appIconHeight <= 0) {
                    continue;
                }
                appIconDrawable.setBounds(0, 0, appIconWidth, appIconHeight);
                x = space + space + (drawCount % 3) * (gameIconWidth + space);
                y = space + space + (drawCount / 3) * (gameIconWidth + space);
                canvas.save();
                canvas.translate(x, y);
                // Each icon is stretched to a gameIconWidth square whatever its aspect ratio; save
                // and restore keep this translate and scale from carrying over to the next icon.
                float scaleX = (float) gameIconWidth / appIconWidth;
                float scaleY = (float) gameIconWidth / appIconHeight;
                canvas.scale(scaleX, scaleY);
                appIconDrawable.draw(canvas);
                canvas.restore();
                drawCount++;
                // Nine icons fill the three-by-three grid.
                if (drawCount == 9) {
                    break;
                }
            }

        }
        return bitmap;
    }

}
