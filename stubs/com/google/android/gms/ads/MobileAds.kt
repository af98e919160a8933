// Stand-in for the ads SDK's entry point: there is no ads service to start.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}
