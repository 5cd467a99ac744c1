// Stand-in for the Vitamio library (not served by any registry): only the members the app calls.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    public static boolean checkVitamioLibs(Activity ctx) {
        // Always true here, whereas Vitamio's check returns false while its native libraries are
        // not yet set up.
        return true;
    }
}
