/*
 * Immutable holder pairing a display name and tag with a parsed ServerUrl and an optional
 * ConnectionType; without an equals override, two nodes are equal only when they are the same
 * object.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.network2.ConnectionType;

public class ServerNode {
    @NonNull
    public final String name;
    @NonNull
    public final String tag;
    @NonNull
    public final ServerUrl server;
    @Nullable
    public final ConnectionType route;

    public ServerNode(@NonNull String name, @NonNull String tag, @NonNull ServerUrl server,
                      @Nullable ConnectionType route) {
        this.name = name;
        this.tag = tag;
        this.server = server;
        this.route = route;
    }
}
