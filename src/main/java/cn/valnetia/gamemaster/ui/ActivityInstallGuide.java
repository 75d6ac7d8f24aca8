/*
 * Shown after a game is installed, it displays that game's icon and label and offers two buttons,
 * both logged under one stat event with a click label. The game comes from a static field that
 * setGame must fill before the screen starts; when it is null, no game is shown and the boost
 * button only opens ActivityMain. Otherwise boost opens ActivityMain and, if the game has accel
 * data, asks the current ActivityMain to open it, while back finishes this screen.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.ImageGameIcon;

import com.bumptech.glide.Glide;
import com.dalvolin.common.data.AccelGame;

import java.util.HashMap;

/**
 * 安装游戏后的引导页
 */
public class ActivityInstallGuide extends Activity implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances and keeps the last value passed to setGame.
     */
    private static GameItem game;
    private ImageGameIcon iconView;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_install_guide);
        StatusBarHelper.setTranslucent(this);
        init();
    }

    private void init() {
        iconView = (ImageGameIcon) findViewById(R.id.install_game_icon);
        nameView = (TextView) findViewById(R.id.install_game_name);
        findViewById(R.id.activity_install_guide_accel).setOnClickListener(this);
        findViewById(R.id.activity_install_guide_back).setOnClickListener(this);
        loadIcon();
    }

    @Override
    public void onClick(View v) {
        // The game label is added only when a game is set, so the logged map may hold just the
        // click key.
        HashMap<String, String> map = new HashMap<>();
        if (game != null) {
            map.put("game", game.getAppLabel());
        }
        switch (v.getId()) {
            case R.id.activity_install_guide_accel:
                map.put("click", "boost");
                StatReporter.reportEventWithMap(this,
                        StatReporter.StatEvent.INSTALLATION_COMPLETION_GUIDE, map);
                UiUtils.startActivity(this, ActivityMain.class);
                if (game == null) {
                    return;
                }
                AccelGame accelGame = game.getAccelGame();
                if (accelGame == null) {
                    return;
                }
                // The game is forwarded only when the current activity is an ActivityMain;
                // otherwise nothing more happens after the start call.
                Activity mainActivity = ActivityBase.getCurrentActivity();
                // 按包名识别的游戏传包名，否则传游戏标识
                String gameTag = accelGame.usesPackageName() ? game.getPackageName() : game.getAppKey();
                if (mainActivity instanceof ActivityMain) {
                    ((ActivityMain) mainActivity).openGameFromLink(gameTag, accelGame.usesPackageName());
                }
                break;
            case R.id.activity_install_guide_back:
                map.put("click", "back");
                StatReporter.reportEventWithMap(this,
                        StatReporter.StatEvent.INSTALLATION_COMPLETION_GUIDE, map);
                finish();
                break;
            default:
                break;
        }
    }

    public static void setGame(GameItem game) {
        ActivityInstallGuide.game = game;
    }

    private void loadIcon() {
        if (game == null) {
            return;
        }
        // A locally available drawable is used first; only when it is null is the icon fetched
        // from its URL with Glide.
        Drawable icon = game.getAppIcon(this);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            Glide.with(this).asDrawable().load(game.getAppIconUrl()).into(iconView);
        }
        // The name view shows getAppLabel(), the same value the stats map records.
        nameView.setText(game.getAppLabel());
    }

}
