// Stand-in for the unserved eu.dkaratzas:android-inapp-update library: only the members this app calls.
package eu.dkaratzas.android.inapp.update;

public class Constants {

    public enum UpdateMode {
        /**
         * The library's UpdateMode also has FLEXIBLE.
         */
        IMMEDIATE
    }
}
