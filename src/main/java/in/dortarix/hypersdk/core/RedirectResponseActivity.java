package in.dortarix.hypersdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Activity to handle deep linking and redirect responses for DortaRix HyperSDK.
 * This activity captures incoming intents from external redirections,
 * extracts deep link parameters, and forwards them to the WebView using broadcasts.
 */
public class RedirectResponseActivity extends Activity {

    /** Intent action for sending the payment result to the WebView */
    public static final String DEEPLINK_RESULT_ACTION = "deeplink-result";

    /**
     * Handles incoming deep link intents, parses parameters, and sends them to the WebView.
     *
     * @param intent The incoming intent containing the deep link URI.
     */
    private void handleDeepLink(Intent intent) {
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Only the "juspayexternalapp" scheme with this app's own package name as host is
            // accepted; anything else is reported as an error.
            if(uri != null && "juspayexternalapp".equals(uri.getScheme()) && getPackageName().equals(uri.getHost())) {
                try {
                    // Extract query parameters and build a JSON representation
                    JSONObject params = new JSONObject();
                    // A repeated key keeps only its first value.
                    for (String key : uri.getQueryParameterNames()) {
                        params.put(key, uri.getQueryParameter(key));
                    }
                    // Also preserve path and fragment
                    params.put("path", uri.getPath() != null ? uri.getPath() : "");
                    params.put("fragment", uri.getFragment() != null ? uri.getFragment() : "");
                    sendResultToWebViewUsingBroadcast(params.toString());
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    sendErrorToWebViewUsingBroadcast("Exception parsing deep link: " + e.getMessage());
                    setResult(RESULT_CANCELED);
                }
            } else {
                // uri may be null here; the message then reads "null".
                sendErrorToWebViewUsingBroadcast("Invalid deep link URI: " + uri);
                setResult(RESULT_CANCELED);
            }
        } else {
            sendErrorToWebViewUsingBroadcast("Invalid intent action");
            setResult(RESULT_CANCELED);
        }
        // Every branch ends here, so the activity never stays on screen after handling.
        finish();
    }

    /**
     * Sends an error message to the WebView using a broadcast.
     *
     * @param errorMessage The error message to send.
     */
    private void sendErrorToWebViewUsingBroadcast(String errorMessage) {
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("error", errorMessage);
            sendResultToWebViewUsingBroadcast(errorJson.toString());
        } catch (Exception e) {
            // Fallback in case JSONObject creation fails
            sendResultToWebViewUsingBroadcast("{\"error\":\"Unknown error\"}");
        }
    }

    /**
     * Broadcasts the result to the WebView.
     *
     * @param paramsJson The result data as a JSON string.
     */
    private void sendResultToWebViewUsingBroadcast(String paramsJson) {
        Intent intent = new Intent(DEEPLINK_RESULT_ACTION);
        intent.putExtra("redirect_result", paramsJson);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An already running instance handles a new redirect the same way as a fresh start.
        handleDeepLink(intent);
    }
}
