/*
 * Puts one shared HyperServices instance behind static calls, so that a host activity can open a
 * payment page from a single JSON payload. openPaymentPage creates and initiates the service when
 * none exists or it reports not initialised, and it builds the initiate request from that same
 * payload. It then registers the caller's callback and forwards the payload to process. Service
 * events pass through a fixed adapter, which relays each one to the merchant callback registered
 * most recently.
 */
package in.dortarix.hypercheckoutlite;

import androidx.fragment.app.FragmentActivity;

import in.dortarix.hypersdk.data.DortarixResponseHandler;
import in.dortarix.hypersdk.ui.HyperPaymentsCallbackAdapter;
import in.dortarix.services.HyperServices;

import java.util.UUID;

import org.json.JSONObject;

public class HyperCheckoutLite {

    private static HyperServices hyperServices;
    /**
     * Replaced on every openPaymentPage call; while it is null, relayed events are dropped.
     */
    private static HyperPaymentsCallbackAdapter merchantCallback;
    /**
     * Only this fixed adapter is passed to initiate, so a new merchant callback takes effect
     * without initiating again.
     */
    private static final HyperPaymentsCallbackAdapter hyperPaymentsCallback =
            new HyperPaymentsCallbackAdapter() {
                @Override
                public void onEvent(JSONObject data, DortarixResponseHandler handler) {
                    if (merchantCallback != null) {
                        merchantCallback.onEvent(data, handler);
                    }
                }
            };

    public static boolean onBackPressed() {
        if (hyperServices != null) {
            return hyperServices.onBackPressed();
        }
        // Before any payment page has been opened, the back press is reported as not handled.
        return false;
    }

    public static void openPaymentPage(
            FragmentActivity activity,
            JSONObject payload,
            HyperPaymentsCallbackAdapter callbackAdapter)
    {
        if (hyperServices == null || !hyperServices.isInitialised()) {
            // Stays null when the payload has no nested "payload" object or no "clientId" string,
            // and the service is then built without a client id.
            String clientId = null;
            try {
                clientId = payload.getJSONObject("payload").getString("clientId");
            } catch (Exception ignored) {}
            hyperServices = (clientId != null) ?
                new HyperServices(activity, clientId) :
                new HyperServices(activity);
            hyperServices.initiate(createInitiatePayload(payload, activity), hyperPaymentsCallback);
        }
        // Assigned after initiate, so any event delivered before this line goes to the previous
        // callback, or nowhere.
        merchantCallback = callbackAdapter;
        hyperServices.process(activity, payload);
    }

    private static JSONObject createInitiatePayload(JSONObject payload, FragmentActivity activity) {
        JSONObject initatePayload = new JSONObject();
        JSONObject initatePayloadPayload = new JSONObject();
        try {
            JSONObject originalPayload = payload.getJSONObject("payload");
            // For package "com.shop" this gives "com.shop-not-sent", which stands in for a missing
            // clientId or merchantId.
            String defaultClientId = activity.getPackageName() + "-" + "not-sent";
            String env = originalPayload.optString("environment", "prod");
            String clientId = originalPayload.optString("clientId", defaultClientId);
            String merchantId = originalPayload.optString("merchantId", defaultClientId);
            initatePayloadPayload.put("action", "initiate");
            initatePayloadPayload.put("merchantId", merchantId);
            initatePayloadPayload.put("clientId", clientId);
            initatePayloadPayload.put("environment", env);
            initatePayload.put("requestId", UUID.randomUUID().toString());
            initatePayload.put("service", "in.dortarix.hyperpay");
            initatePayload.put("payload", initatePayloadPayload);
            initatePayload.put("integrationType", "HyperCheckoutLite");
        } catch (Exception ignored) {
        }
        // If the nested "payload" object is missing, this is returned empty.
        return initatePayload;
    }

}
