package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Robolectric does nothing when an activity calls finishActivity(requestCode), where a phone
 * finishes the activity it started for a result with that code: this shadow keeps the codes so
 * the host can finish that activity.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    /** Request codes given to finishActivity, oldest first. */
    public static final ConcurrentLinkedQueue<Integer> FINISH_REQUESTS = new ConcurrentLinkedQueue<>();

    @Implementation
    protected void finishActivity(int requestCode) {
        FINISH_REQUESTS.add(requestCode);
    }
}
