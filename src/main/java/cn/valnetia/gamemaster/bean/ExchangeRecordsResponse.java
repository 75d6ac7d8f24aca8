/*
 * Parses the reply listing the user's exchanged coupons into a result code, error text and list of
 * ExchangeRecord through deSerialize.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/** 我的优惠券请求回来的数据 */
public class ExchangeRecordsResponse {

    private final int resultCode;

    private final String errorInfo;

    private final List<ExchangeRecord> exchangeHistoryList;

    public ExchangeRecordsResponse(int rCode, String info, List<ExchangeRecord> list) {
        this.resultCode = rCode;
        this.errorInfo = info;
        this.exchangeHistoryList = list;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public List<ExchangeRecord> getExchangeHistoryList() {
        return exchangeHistoryList;
    }

    /**
     * Prints a JsonSyntaxException and returns null. A reply without the list key parses but
     * leaves exchangeHistoryList null, so callers should check both the result and the list.
     */
    public static ExchangeRecordsResponse deSerialize(String response){
        try {
            Gson gson = new Gson();
            ExchangeRecordsResponse recordsResponse = gson.fromJson(response, ExchangeRecordsResponse.class);
            return recordsResponse;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }

}
