/*
 * Abstract base that fixes one Options value at construction; subclasses supply a store opened
 * from a Context, a channel, a byte payload and a game list.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

public abstract class DataProvider {

    public final Options options;

    public DataProvider(@NonNull Options options) {
        this.options = options;
    }


    public abstract LocalStore openStore(Context context);

    public abstract Transport.Channel getChannel();

    public abstract byte[] getPayload();

    public abstract List<AccelGame> getGames();

}
