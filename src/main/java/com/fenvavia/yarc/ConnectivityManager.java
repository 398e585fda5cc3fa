/*
 * Wraps the platform connectivity service to answer whether any network, or any Wi-Fi network, is
 * connected. The platform class is written with its full package because it shares this class's
 * name. Both methods scan every network the service reports and return at the first match.
 */
package com.fenvavia.yarc;

import android.content.Context;
import android.net.Network;
import android.net.NetworkInfo;

class ConnectivityManager {

    private Context mContext;

    ConnectivityManager(Context context){
        mContext = context;
    }

    boolean isWifiConnected(){
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        for(Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            // The type name is compared ignoring case. A network with no info is skipped, and an
            // empty network list gives false.
            if (networkInfo != null && networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    boolean isConnected(){
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        for(Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
