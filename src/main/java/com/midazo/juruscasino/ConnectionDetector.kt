/*
 * Asks ConnectivityManager for the active network and returns true only when one exists and is
 * connected.
 */
package com.midazo.juruscasino

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
