// Stand-in for the ads SDK's AdRequest: the ads service is not rebuilt here, so a request carries
// nothing and no ad is ever served for it.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
