/*
 * Receives broadcasts and, only for a connectivity change, calls
 * ConnectivityHelper.updateNetworkState and then posts "cg_network_changed". That order makes the
 * update run before observers of the notification are told. Other intents are ignored, and
 * getInstance gives one shared receiver.
 */
package com.norsalix.game.colorfy.framework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ihs.commons.notification.Notifier;
public class NetworkReceiver extends BroadcastReceiver {

    private static NetworkReceiver instance;

    private NetworkReceiver(){
    }

    public static NetworkReceiver getInstance(){
        if(instance == null){
            synchronized (NetworkReceiver.class){
                if(instance == null){
                    instance = new NetworkReceiver();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            ConnectivityHelper.updateNetworkState();
            Notifier.post("cg_network_changed");
        }
    }
}
