/*
 * Turns connectivity broadcasts into a boolean callback for one static listener. Broadcasts are
 * ignored until setListener has supplied a callback. A CONNECTED network reports true, and a
 * DISCONNECTED state or no active network reports false. Other detailed states, such as
 * connecting, report nothing.
 */
package com.braravia.komaci.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

public class NetworkConnectionListener extends BroadcastReceiver {

    public interface InternetChange {
        void networkChange(boolean connection);
    }

    /**
     * Static, so every receiver instance shares it, and a later setListener call replaces an
     * earlier one.
     */
    private static InternetChange internetChange;

    public static void setListener(InternetChange changeListener) {
        internetChange = changeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && internetChange != null) {
            if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();

                    if (info != null) {
                        if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                            internetChange.networkChange(true);
                        } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                            internetChange.networkChange(false);
                        }
                    } else {
                        // No active network at all counts as disconnected.
                        internetChange.networkChange(false);
                    }
                }
            }
        }
    }
}
