// Stand-in for the ads SDK's AdSize, which is not served: only the member the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Holds no width or height here, unlike the SDK's AdSize.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
