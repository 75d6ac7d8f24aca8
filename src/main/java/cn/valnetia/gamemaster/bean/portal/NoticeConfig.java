/*
 * Holds a notice popup's texts, version and two display flags, read from one flat JSON object.
 * parseData clears the success flag and passes each member to parseParam, which stores six known
 * keys and skips the others. It sets the flag only once the object closes without an IOException.
 * String fields start as empty strings, so the @NonNull getters return "" for keys the JSON lacks.
 * Values read before a failure stay set, so isDownLoadDataSuccess tells whether the whole object
 * was read.
 */
package cn.valnetia.gamemaster.bean.portal;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.json.JsonHelper;

import java.io.IOException;
import java.io.StringReader;

public class NoticeConfig {

    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SHOW_NOTICE = "showNotice";
    private static final String KEY_BUTTON_MSG = "buttonMsg";
    private static final String KEY_SHOW_NOT_TIPS = "showNotTips";

    private String title = "";
    private String content = "";
    /**
     * Stays 0 when the JSON has no version key.
     */
    private int version;
    private boolean showNotice;
    private String buttonMsg = "";
    private boolean showNotTips;

    private boolean downLoadDataSuccess;

    public void parseData(@NonNull String jsonText) {
        // Reset first, so a failed later parse does not report a success left over from an earlier
        // call.
        downLoadDataSuccess = false;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(jsonText));
            reader.beginObject();
            while (reader.hasNext()) {
                parseParam(reader);
            }
            reader.endObject();
            downLoadDataSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            downLoadDataSuccess = false;
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    private void parseParam(@NonNull JsonReader reader) throws IOException {
        String name = reader.nextName();
        if (TextUtils.isEmpty(name)) {
            // An empty name is skipped together with its value, so reading carries on at the next
            // member.
            reader.skipValue();
            return;
        }
        switch (name) {
            case KEY_TITLE:
                this.title = JsonHelper.readString(reader);
                break;
            case KEY_CONTENT:
                this.content = JsonHelper.readString(reader);
                break;
            case KEY_VERSION:
                this.version = JsonHelper.readInt(reader);
                break;
            case KEY_SHOW_NOTICE:
                this.showNotice = JsonHelper.readBoolean(reader);
                break;
            case KEY_BUTTON_MSG:
                this.buttonMsg = JsonHelper.readString(reader);
                break;
            case KEY_SHOW_NOT_TIPS:
                this.showNotTips = JsonHelper.readBoolean(reader);
                break;
            default:
                reader.skipValue();
                break;
        }
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getContent() {
        return content;
    }

    @NonNull
    public String getButtonMsg() {
        return buttonMsg;
    }

    public int getVersion() {
        return version;
    }

    public boolean isShowNotice() {
        return showNotice;
    }

    public boolean isShowNotTips() {
        return showNotTips;
    }

    public boolean isDownLoadDataSuccess() {
        return downLoadDataSuccess;
    }
}
