/*
 * Wraps one android.net.Network as a SocketBinder.Binder. bindSocket hands the datagram socket to
 * Sockets.bindSocket with that network, and getNetworkInfo looks the network up through
 * ConnectivityManager. equals and hashCode defer to the wrapped Network, so two binders for the
 * same network compare equal and can be used as set or map keys.
 */
package com.dalvolin.common.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.dalvolin.common.Utils;

import java.net.DatagramSocket;

public class NetworkBinder implements SocketBinder.Binder {

    @NonNull
    private final Network network;

    public NetworkBinder(@NonNull Network network) {
        this.network = network;
    }

    @Override
    public void bindSocket(@NonNull DatagramSocket socket) throws SocketBinder.BindException {
        Sockets.bindSocket(socket, this.network);
    }

    @Override
    @TargetApi(value = 21)
    public NetworkInfo getNetworkInfo(@NonNull Context context) {
        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and then the caller gets null instead of an exception.
        if (connectManager == null) {
            return null;
        }
        return connectManager.getNetworkInfo(network);
    }

    @TargetApi(value = 21)
    @Override
    public String toString() {
        return network.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof NetworkBinder)) {
            return false;
        }
        NetworkBinder other = (NetworkBinder) o;
        // Equality rests only on the wrapped Network, which matches hashCode using
        // network.hashCode.
        return Utils.safeEquals(this.network, other.network);
    }

    @Override
    public int hashCode() {
        return this.network.hashCode();
    }
}
