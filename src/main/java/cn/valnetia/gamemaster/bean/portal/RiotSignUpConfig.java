/*
 * Keeps per-game-type settings for a sign-up flow: whether Chinese conversion is needed, which
 * sign-up URL to open, and a list of blocked package names. Each parse method fills its own
 * structure from text. The two JSON parsers add to their maps without clearing them, so repeated
 * calls merge and later keys overwrite earlier ones, while parseBlackList replaces its list.
 * Lookups trim the game type and try it as a key, then fall back to the "default" entry, and
 * finally to a fixed value.
 */
package cn.valnetia.gamemaster.bean.portal;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import cn.valnetia.gamemaster.app.CommaListUtils;

import com.dalvolin.common.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RiotSignUpConfig {

    public static final String MAP_KEY_DEFAULT = "default";

    private Map<String, Boolean> chineseTurnMap = new HashMap<>();
    private Map<String, String> registerUrlMap = new HashMap<>();
    private ArrayList<String> blackUrlList = new ArrayList<>();

    public void parseChineseTurn(@NonNull String jsonText) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(jsonText));
            reader.beginObject();
            // A value of the wrong type makes nextBoolean throw IllegalStateException, which is
            // caught below. Pairs read before that stay in the map.
            while (reader.hasNext()) {
                String name = reader.nextName();
                boolean value = reader.nextBoolean();
                chineseTurnMap.put(name, value);
            }
            reader.endObject();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    public void parseTargetUrl(@NonNull String jsonText) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(jsonText));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                String value = reader.nextString();
                registerUrlMap.put(name, value);
            }
            reader.endObject();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    public void parseBlackList(@NonNull String jsonText) {
        // Cleared first, so after each call the list holds only the entries from this text.
        blackUrlList.clear();
        CommaListUtils.parseCommaList(jsonText, blackUrlList);
    }

    public @NonNull
    String getTargetUrl(@NonNull String gameType) {
        String GameType = gameType.trim();
        // A key that is present with an empty value returns the fixed URL, not the "default"
        // entry. For example, with {"default":"u1","lol":""}, " lol " trims to "lol" and gives the
        // fixed URL.
        if (registerUrlMap.containsKey(GameType)) {
            final String result = registerUrlMap.get(GameType);
            if (TextUtils.isEmpty(result)) {
                return "https://auth.riotgames.com/mobile#prompt=signup&acr_values=urn%3Ariot%3Abronze&client_id=tftm&display=touch&nonce=bo1-n4GpcKHCKP_XgSgNwQ&redirect_uri=http%3A%2F%2Flocalhost%2Fredirect&response_type=token%20id_token&scope=openid%20lol%20link%20ban&ui_locales=en";
            }
            return result;
        }
        final String result = registerUrlMap.get(MAP_KEY_DEFAULT);
        if (TextUtils.isEmpty(result)) {
            return "https://auth.riotgames.com/mobile#prompt=signup&acr_values=urn%3Ariot%3Abronze&client_id=tftm&display=touch&nonce=bo1-n4GpcKHCKP_XgSgNwQ&redirect_uri=http%3A%2F%2Flocalhost%2Fredirect&response_type=token%20id_token&scope=openid%20lol%20link%20ban&ui_locales=en";
        }
        return result;
    }

    public boolean isNeedChineseTurn(@NonNull String gameType) {
        String GameType = gameType.trim();
        if (chineseTurnMap.containsKey(GameType)) {
            Boolean value = chineseTurnMap.get(GameType);
            // A missing game type with no default entry also gives false.
            return value != null ? value : false;
        }
        Boolean value = chineseTurnMap.get(MAP_KEY_DEFAULT);
        return value != null ? value : false;
    }

    public boolean inBlackList(@NonNull String packageName) {
        // Exact match on the untrimmed package name.
        return blackUrlList.contains(packageName);
    }

}
