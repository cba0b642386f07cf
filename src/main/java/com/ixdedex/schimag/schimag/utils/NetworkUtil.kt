package com.ixdedex.schimag.schimag.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtil {

    /**
     * True when the device's active network is connected; false without a context.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context or a missing service gives false before any lookup.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        // No active network yields null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
