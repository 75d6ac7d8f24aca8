/*
 * Fills a title, content and button message from one flat JSON object, and records whether the
 * reading finished. parse walks the object's members with a JsonReader and hands each name to
 * parseParam, which stores the three known keys and skips every other one, so members may come in
 * any order. downLoadDataSuccess becomes true only when the closing brace is reached without an
 * IOException. Fields set before a failure keep their new values.
 */
package cn.valnetia.gamemaster.bean.portal;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import com.dalvolin.common.Utils;
import com.dalvolin.common.json.JsonHelper;

import java.io.IOException;
import java.io.StringReader;

public class HomeChannelAPKBean {

    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_BUTTON_MESSAGE = "btMsg";

    private String title;
    private String content;
    private String btMsg;

    private boolean downLoadDataSuccess;

    public void parse(@NonNull String jsonText) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(jsonText));
            reader.beginObject();
            // Each pass consumes exactly one name and its value. parseParam must consume the value
            // in every branch, or the next nextName call would land on a value instead of a name.
            while (reader.hasNext()) {
                parseParam(reader);
            }
            reader.endObject();
            downLoadDataSuccess = true;
        } catch (IOException e) {
            downLoadDataSuccess = false;
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    private void parseParam(@NonNull JsonReader reader) throws IOException {
        String name = reader.nextName();
        if (TextUtils.isEmpty(name)) {
            // An empty name still has a value, so it is skipped here to leave the reader at the
            // next member.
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
            case KEY_BUTTON_MESSAGE:
                this.btMsg = JsonHelper.readString(reader);
                break;
            default:
                reader.skipValue();
                break;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBtMsg() {
        return btMsg;
    }

    public void setBtMsg(String btMsg) {
        this.btMsg = btMsg;
    }

    public boolean isDownLoadDataSuccess() {
        return downLoadDataSuccess;
    }

    public void setDownLoadDataSuccess(boolean downLoadDataSuccess) {
        this.downLoadDataSuccess = downLoadDataSuccess;
    }
}
