/*
 * Wraps a points-history reply: a result code, an error text and the list of PointsChangeRecord
 * entries, all fixed after construction.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class PointsChangeRecordsResponse {
    private final int resultCode;
    private final String errorInfo;
    private final List<PointsChangeRecord> userPointsHistory;

    public PointsChangeRecordsResponse(int resultCode, String errorInfo, List<PointsChangeRecord> userPointsHistory) {
        this.resultCode = resultCode;
        this.errorInfo = errorInfo;
        this.userPointsHistory = userPointsHistory;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public List<PointsChangeRecord> getUserPointsHistory() {
        return userPointsHistory;
    }

    /**
     * Gson reads the generic field type, so each element of userPointsHistory becomes a
     * PointsChangeRecord. A null input or malformed JSON gives null; a missing list key leaves
     * getUserPointsHistory returning null.
     */
    public static PointsChangeRecordsResponse deSerialize(String jsonStr) {
        PointsChangeRecordsResponse response = null;
        if(jsonStr != null) {
            try {
                Gson gson = new Gson();
                response = gson.fromJson(jsonStr, PointsChangeRecordsResponse.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return response;
    }
}
