/*
 * Checks HyperCheckoutLite's payment page entry point on a Robolectric activity. Recorder collects
 * each event JSON the checkout sends to its callback, and request builds a paymentPage request
 * with a request id. The page is opened twice with two recorders. The first call yields
 * initiate_result and then process_result. The second reuses the initiated service and sends its
 * events only to the newer callback. onBackPressed returns false once the first page has finished
 * and true while the second is open.
 */
package in.dortarix.hypercheckoutlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import in.dortarix.hypersdk.data.DortarixResponseHandler;
import in.dortarix.hypersdk.ui.HyperPaymentsCallbackAdapter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyperCheckoutLiteTest {
    static class Recorder extends HyperPaymentsCallbackAdapter {
        final List<JSONObject> events = new ArrayList<>();

        @Override
        public void onEvent(JSONObject data, DortarixResponseHandler handler) {
            events.add(data);
        }
    }

    /**
     * Sets action paymentPage on the inner object itself, which is changed rather than copied, and
     * wraps it with the request id.
     */
    private static JSONObject request(String id, JSONObject inner) throws Exception {
        return new JSONObject().put("requestId", id).put("payload", inner.put("action", "paymentPage"));
    }

    @Test
    public void initiatesOnceAndEventsReachTheLatestCallback() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        HyperCheckoutLite.openPaymentPage(activity, request("r1", new JSONObject().put("clientId", "shop")), first);
        // Idling the main looper delivers the events posted there before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, first.events.size());
        JSONObject initiated = first.events.get(0);
        assertEquals("initiate_result", initiated.getString("event"));
        assertEquals("in.dortarix.hyperpay", initiated.getString("service"));
        JSONObject initiatePayload = initiated.getJSONObject("payload");
        assertEquals("initiate", initiatePayload.getString("action"));
        assertEquals("shop", initiatePayload.getString("clientId"));
        // The request gives only a clientId, and the initiate payload's merchantId comes out as
        // the package name plus -not-sent.
        assertEquals(activity.getPackageName() + "-not-sent", initiatePayload.getString("merchantId"));
        assertEquals("prod", initiatePayload.getString("environment"));
        JSONObject processed = first.events.get(1);
        assertEquals("process_result", processed.getString("event"));
        assertEquals("r1", processed.getString("requestId"));
        // The first process_result reports status failed for request r1.
        assertEquals("failed", processed.getJSONObject("payload").getString("status"));
        assertFalse(HyperCheckoutLite.onBackPressed());

        // The second call reuses the initiated service: no second initiate_result, events go to the new callback.
        HyperCheckoutLite.openPaymentPage(activity, request("r2", new JSONObject()), second);
        // The back press is handled while the second page is open, and that page's result is
        // reported as backpressed.
        assertTrue(HyperCheckoutLite.onBackPressed());
        shadowOf(Looper.getMainLooper()).idle();
        // first still has two events, so later events reach only the latest callback.
        assertEquals(2, first.events.size());
        assertEquals(1, second.events.size());
        assertEquals("r2", second.events.get(0).getString("requestId"));
        assertEquals("backpressed", second.events.get(0).getJSONObject("payload").getString("status"));
    }
}
