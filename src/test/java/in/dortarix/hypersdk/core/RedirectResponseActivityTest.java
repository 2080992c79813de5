/*
 * Launches the redirect-receiving activity under Robolectric with three intents and checks what
 * each launch reports. Each launch finishes during creation and posts one local broadcast on
 * DEEPLINK_RESULT_ACTION, whose redirect_result extra holds a JSON string. A view intent whose URI
 * host is the app's own package gives RESULT_OK and a JSON object built from the query parameters
 * plus path and fragment. A foreign host or a non-view action gives an error object instead, and
 * the foreign host also gives RESULT_CANCELED.
 */
package in.dortarix.hypersdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedirectResponseActivityTest {
    /**
     * Creates the activity with the given intent and asserts that finish was already called in
     * onCreate, so all handling happens during creation.
     */
    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(RedirectResponseActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void redirectIsBroadcastAsJsonAndAnythingElseAsAnError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> results = new ArrayList<>();
        // The receiver stores only the raw extra strings, and broadcasts arrive in send order, so
        // indexes 0, 1 and 2 match the three launches below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("redirect_result"));
            }
        }, new IntentFilter(RedirectResponseActivity.DEEPLINK_RESULT_ACTION));

        Activity ok = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("juspayexternalapp://" + app.getPackageName() + "/return?status=charged&order=7#done")));
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        Activity otherHost = open(new Intent(Intent.ACTION_VIEW, Uri.parse("juspayexternalapp://other.app/return")));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(otherHost).getResultCode());
        open(new Intent(Intent.ACTION_MAIN));
        // LocalBroadcastManager hands broadcasts to its receivers through the main thread, so
        // nothing reaches the list until the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, results.size());
        JSONObject redirect = new JSONObject(results.get(0));
        assertEquals("charged", redirect.getString("status"));
        assertEquals("7", redirect.getString("order"));
        assertEquals("/return", redirect.getString("path"));
        assertEquals("done", redirect.getString("fragment"));
        assertEquals("Invalid deep link URI: juspayexternalapp://other.app/return",
                new JSONObject(results.get(1)).getString("error"));
        assertEquals("Invalid intent action", new JSONObject(results.get(2)).getString("error"));
    }
}
