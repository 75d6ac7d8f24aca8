/*
 * Bundles a push message's device token, trick, title, text, custom data and delay in minutes, and
 * turns it into JSON with serialer.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;

public class UmengMessage {
    private final String deviceToken;
    private final String trick;
    private final String title;
    private final String text;
    private final String custom;
    private final int delayMinutes;

    public UmengMessage(String deviceToken, String trick, String title, String text, String custom, int delayMinutes) {
        this.deviceToken = deviceToken;
        this.trick = trick;
        this.title = title;
        this.text = text;
        this.custom = custom;
        this.delayMinutes = delayMinutes;
    }

    /**
     * Gson uses the field names as JSON keys and skips null fields by default, so a message with
     * null trick and custom yields only deviceToken, title, text and delayMinutes.
     */
    public String serialer() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
