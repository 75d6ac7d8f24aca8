/*
 * Plain stand-in for the Meizu push channel's receiver (org.android.agoo.mezu, part of a push SDK not served here).
 * The push service is not rebuilt: the receiver takes its broadcasts and does nothing with them.
 */
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
