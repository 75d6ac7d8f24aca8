/*
 * Parses the leading scheme, host and optional port of an http or https URL, ignoring any path or
 * query after them. The scheme defaults to http. Instances compare and print using only those
 * three parts.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerUrl {
    @NonNull
    public final String scheme;
    @NonNull
    public final String host;
    /**
     * -1 means no port was given; toString then leaves the port out.
     */
    public final int port;

    public ServerUrl(@Nullable String scheme, @NonNull String host, int port) {
        this.scheme = TextUtils.isEmpty(scheme) ? "http" : scheme;
        this.host = host;
        this.port = port;
    }

    @Nullable
    public static ServerUrl parse(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Pattern pattern = Pattern.compile("^(https?)://([^/:?]+)(?::(\\d{1,5}))?/?", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(url);
        if (!m.find()) {
            return null;
        }
        String host = m.group(2);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String port_str = m.group(3);
        // At most five digits are captured, so parseInt cannot overflow here.
        int port = port_str == null ? -1 : Integer.parseInt(port_str);
        // Rejects port 0 and anything from 65536 to 99999, so ":70000" makes parse return null.
        if (port != -1 && (port <= 0 || port >= 65536)) {
            return null;
        }
        return new ServerUrl(m.group(1), host, port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ServerUrl)) {
            return false;
        }
        ServerUrl other = (ServerUrl) obj;
        return (this.port == other.port)
                && Utils.safeEquals(this.host, other.host)
                && Utils.safeEquals(this.scheme, other.scheme);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(this.scheme.length() + this.host.length() + 64);
        result.append(this.scheme).append("://").append(this.host);
        if (this.port >= 0) {
            result.append(':').append(this.port);
        }
        return result.toString();
    }
}
