/*
 * Maintains a string of records in which each "group|key" is followed by "||". upsertRecord
 * replaces the key of the first record with a matching group, or appends a new record;
 * containsRecord tests for an exact group-and-key pair.
 */
package cn.valnetia.gamemaster.security;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 事件记录串的格式为 "group|key||group|key||..."
 */
public class EventRecords {


    /**
     * 若已有相同 group 的记录则替换其 key，否则在末尾追加一条记录
     */
    public static String upsertRecord(String event, @NonNull String eventGroup, @NonNull String eventKey) {
        boolean isFound = false;
        if (!TextUtils.isEmpty(event)) {
            // split drops trailing empty strings, so "a|1||b|2||" becomes ["a|1", "b|2"]; only the
            // first record whose group matches is replaced.
            String[] eventSource = event.split("\\|\\|");
            for(int i = 0; i < eventSource.length; i++){
                String[] items = eventSource[i].split("\\|");
                if(items.length > 0 && eventGroup.equals(items[0])){
                    eventSource[i] = eventGroup + "|" + eventKey;
                    isFound = true;
                    break;
                }
            }

            if(isFound){
                // Rebuilding ends every record with "||" and skips empty pieces; for example,
                // "a|1||b|2||" with group b and key 3 becomes "a|1||b|3||".
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < eventSource.length; i++){
                    if(!TextUtils.isEmpty(eventSource[i])){
                        sb.append(eventSource[i]);
                        sb.append("||");
                    }
                }
                return sb.toString();
            }else {
                // The new record is appended straight onto event, so event must already end with
                // "||"; for example, "a|1" with c and 5 gives "a|1c|5||".
                return event + eventGroup + "|" + eventKey + "||";
            }
        }else{
            return eventGroup + "|" + eventKey + "||";
        }
    }

    public static boolean containsRecord(String event, @NonNull String eventGroup, @NonNull String eventKey){
        // An empty group or key is reported as already present.
        if(TextUtils.isEmpty(eventGroup) || TextUtils.isEmpty(eventKey)){
            return true;
        }

        if (!TextUtils.isEmpty(event)) {
            // Each "||"-separated record is compared whole, so "b|3" does not match "ab|30".
            for (String record : event.split("\\|\\|")) {
                if (record.equals(eventGroup + "|" + eventKey)) {
                    return true;
                }
            }
        }

        return false;
    }


}
