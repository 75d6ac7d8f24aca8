/*
 * One entry of a user's points history: a timestamp string, a change description and the point
 * amount, read-only after construction.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class PointsChangeRecord {

    private final String timestamp;
    private final String changeInfo;
    private final int points;

    public PointsChangeRecord(String timestamp, String changeInfo, int points) {
        this.timestamp = timestamp;
        this.changeInfo = changeInfo;
        this.points = points;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getChangeInfo() {
        return changeInfo;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Returns null for a null string and for malformed JSON; in the second case the
     * JsonSyntaxException is printed and swallowed. Keys missing from the JSON leave null strings
     * or 0 points.
     */
    public static PointsChangeRecord deSerialize(String jsonStr) {
        PointsChangeRecord record = null;
        if(jsonStr != null) {
            try {
                Gson gson = new Gson();
                record = gson.fromJson(jsonStr, PointsChangeRecord.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return record;
    }

}
