/*
 * Base for tasks that fetch a named remote config and turn its JSON body into AdItem objects. A
 * response arrives either through load, which vets it with checkResponse before calling
 * processData, or through onResponse, which parses it only when its success flag is set.
 * processData gates the body with shouldProcess and streams it through parseBody and parseObject.
 * parseObject hands each field to the subclass's applyField on an item from createItem, and each
 * finished object goes to onDataParsed. onProcessed runs last, whether or not parsing happened.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.ui.ActivityAd;

import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 加载运营数据的基类
 */
public abstract class AdDataLoader extends AbstractConfigTask {

    /**
     * 数据加载回调
     */
    public interface DataLoadCallback{
        void onSuccess();
        void onFailure();
    }

    AdDataLoader(ConfigContext ctx) {
        super(ctx);
    }

    /**
     * A response that fails checkResponse is dropped to null, so handleResponse receives either a
     * response that was processed or null, never a rejected one.
     */
    public static void load(AdDataLoader adDataLoader) {
        ConfigResponse configResponse = adDataLoader.getResponse();
        if (configResponse != null) {
            if (adDataLoader.checkResponse(configResponse)) {
                // 处理数据.
                adDataLoader.processData(configResponse);
            } else {
                configResponse = null;
            }
        }
        adDataLoader.handleResponse(configResponse);
    }

    @Override
    protected void onResponse(@Nullable final ConfigResponse configResponse) {
        // The base class sees the response first; parsing follows only when success is set, so a
        // failed or absent response leaves items untouched.
        super.onResponse(configResponse);
        if (configResponse != null && configResponse.success) {
            processData(configResponse); // 解析业务数据
        }
    }

    public static boolean isLwcpaChannel() {
        return "g_lwcpa".equals(AppInfoUtil.getChannel(AppMain.getContext()));
    }

    /**
     * 解析返回的数据体
     */
    protected void processData(final ConfigResponse configResponse) {
        try {
            // Only the splash_ad config logs its raw body, which is decoded with the platform
            // default charset.
            if ("splash_ad".equals(getConfigName())) {
                String data = (configResponse != null && configResponse.data != null) ? new String(configResponse.data) : " is null";
                Log.d(ActivityAd.TAG, "processPortalData url " + getUrlPath() + " data=" + data);
            }
            boolean isDebugEnabled = isDebugEnabled();
            // Returning here still passes through the finally block, so onProcessed runs even when
            // the body is skipped.
            if (!shouldProcess(configResponse, isDebugEnabled)) return;

            JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(configResponse.data)));
            try {
                parseBody(reader, isDebugEnabled);
            } catch (IOException | RuntimeException | AssertionError e) {
                e.printStackTrace();
            }
        } finally {
            onProcessed(configResponse != null && configResponse.success);
        }
    }

    protected void parseBody(@NonNull JsonReader reader, boolean isDebugEnabled) throws IOException, RuntimeException{
        AdItem item = createItem();
        parseObject(reader, item, isDebugEnabled);
    }

    protected void parseObject(@NonNull JsonReader reader, AdItem item, boolean isDebugEnabled) throws IOException, RuntimeException{
        String name, value;
        // Each JSON object yields one item: every name/value pair goes to applyField in document
        // order, then onDataParsed fires once, so {"name":"A","id":"7"} gives two applyField calls
        // and one onDataParsed.
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            value = JsonHelper.readString(reader);
            if (isDebugEnabled) {
                logDebug(String.format("process \"%s\":\"%s\"", name, value));
            }
            applyField(item, name, value);
        }
        reader.endObject();

        onDataParsed(item);
    }

    abstract void onDataParsed(@NonNull AdItem item);

    protected abstract AdItem createItem();


    protected abstract void applyField(@NonNull AdItem item, @NonNull String name, @Nullable String value);

    /**
     * 检测响应数据是否可以解析. 若不可以, 则应该直接取消解析.
     *
     * @param configResponse 后台接口响应对象
     * @param isDebugEnabled 是否处于调试模式. 调试模式下, 能提供更多的日志(通过 {@link #logDebug(String)} ), 便于排除问题.
     * @return 返回 true 表示响应是正常的; 返回 false 表示响应异常.
     */
    protected boolean shouldProcess(ConfigResponse configResponse, boolean isDebugEnabled) {
        // A response counts as parsable only when it is present and its status code is above 2;
        // anything else logs in debug mode and stops parsing.
        boolean isResponseNormal = configResponse != null && configResponse.getStatusCode() > 2;
        if (!isResponseNormal) {
            if (isDebugEnabled) {
                logDebug("config is null");
            }
            return false;
        }
        return true;
    }

    /**
     * 请求结束时, 尝试解析的操作
     *
     * @param result 表示响应是否成功
     */
    protected void onProcessed(@SuppressWarnings("unused") boolean result) {

    }

    @Override
    @NonNull
    protected String getVersion() {
        return "v2";
    }

    String getBaseQuery() {
        return AdHelper.getChannelQuery();
    }

    String getFirmQuery() {
        // Picks the separator from whether the channel query already began the query string: with
        // a base of "?c=1" this yields "&firm=all", giving "?c=1&firm=all"; with a null or empty
        // base it yields "?firm=all".
        return (TextUtils.isEmpty(getBaseQuery())?"?":"&")+"firm=all";
    }
}
