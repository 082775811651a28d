/*
 * Drives the app's screens the way a user would, for the activity tests: each step opens the
 * screen the previous step started, up to registering a lock.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.app.Activity;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;

/** The steps a user takes, from the launcher, shared by the lock tests. */
final class Flows {
    private Flows() {
    }

    static final String[] DIGITS = {"btn_zero", "btn_one", "btn_two", "btn_three", "btn_four", "btn_five",
            "btn_six", "btn_seven", "btn_eight", "btn_nine"};

    static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // DIGITS is indexed by the digit's value, so '7' taps btn_seven; a non-digit character
            // falls outside the array.
            AndroidHost.tap(screen, DIGITS[digit - '0']);
        }
    }

    /** From the launcher to the search screen: "register" with no lock stored, else the keypad's search button. */
    static SearchingActivity search() {
        MainActivity main = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        // A finishing launcher screen means no lock is stored and the screen has handed over to
        // the registration prompt.
        if (main.isFinishing()) {
            AndroidHost.tap(AndroidHost.open(NoRegisterActivity.class), "btn_register");
        } else {
            AndroidHost.tap(main, "btn_search");
        }
        return AndroidHost.open(SearchingActivity.class);
    }

    /** Searches for a lock in setup mode and confirms its code on the lock: the password screen it opens. */
    static SetPasswordActivity passwordScreen(LockStandIn lock) {
        search();
        AndroidHost.open(SecurityCodeActivity.class);
        // Confirms the code on the lock's side, after which the password screen opens.
        lock.confirmCode(true);
        return AndroidHost.open(SetPasswordActivity.class);
    }

    /** Registers this phone with a lock in setup mode; returns the text the result screen shows. */
    static String register(LockStandIn lock, String first, String second) {
        SetPasswordActivity password = passwordScreen(lock);
        type(password, first);
        // Both entries are typed exactly as given, so a mismatch between them can be tested.
        type(password, second);
        // The password screen's result goes to the search screen's static instance, which carries
        // registration on to the result screen.
        AndroidHost.deliverResult(SearchingActivity.instance, password);
        return info(AndroidHost.open(RegisterResultActivity.class));
    }

    static String info(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_info)).getText().toString();
    }
}
