/*
 * JSON body for an order request, holding the product id, the quantity and device details. Phone
 * model and chip details are captured when the object is built, and writeJson then writes all five
 * fields into a single JSON object.
 */
package com.dalvolin.common.auth;

import android.os.Build;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.device.DeviceInfo;

import java.io.IOException;

public class OrderRequestBody implements JsonWritable {

    public final String productId;
    public final int num;
    private final String phoneModel;
    private final String deviceId;
    private final String chipType;

    OrderRequestBody(String productId, int num) {
        this.phoneModel = Build.MODEL;
        this.productId = productId;
        this.num = num;
        // Device id and chip type are set only on MTK devices; on any other device both stay null.
        boolean isMTK = DeviceInfo.isMtk();
        this.deviceId = isMTK ? DeviceInfo.getDeviceId() : null;
        this.chipType = isMTK ? "MTK" : null;
    }

    @Override
    public void writeJson(JsonWriter out) throws IOException {
        out.beginObject();
        JsonHelper.writeField(out, "productId", this.productId);
        // The quantity is written as a JSON number, unlike the string fields, which go through
        // JsonHelper.
        out.name("num").value(this.num);
        JsonHelper.writeField(out, "deviceId", this.deviceId);
        JsonHelper.writeField(out, "chipType", this.chipType);
        JsonHelper.writeField(out, "phoneModel", this.phoneModel);
        out.endObject();
    }
}
