/*
 * Receives any broadcast delivered to it and starts MessagesListenerService with a plain intent
 * that carries no extras.
 */
package com.bralaza.runlogcom.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentService = new Intent(context, MessagesListenerService.class);
        context.startService(intentService);
    }
}
