package com.zenmera.tv;

import android.content.Context;

/**
 * Tells the page and the user agent which TV platform this is.
 * This build always reports Fire TV.
 */
final class Platform {
    private Platform() {}

    /**
     * Every context gets the same answer; the argument is never read.
     */
    static boolean isFireTv(Context c) {
        return true;
    }
}
