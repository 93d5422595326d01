package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (whose resources cannot be linked here):
 * the framework Activity, which already has every member the app calls on it.
 */
public class AppCompatActivity extends Activity {
}
