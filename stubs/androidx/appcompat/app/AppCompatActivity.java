/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
 * Activity, which has all that the app calls (onCreate, setContentView, findViewById,
 * onBackPressed).
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A plain Activity here; the real class extends FragmentActivity and needs a Theme.AppCompat
 * theme.
 */
public class AppCompatActivity extends Activity {
}
