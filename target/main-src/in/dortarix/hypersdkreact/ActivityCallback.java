package in.dortarix.hypersdkreact;

import androidx.fragment.app.FragmentActivity;

/**
 * Basic activity Callback
 **/
public interface ActivityCallback {
    boolean onBackPressed();
    /**
     * Implementations receive the FragmentActivity both on creation and on reset.
     */
    void resetActivity(FragmentActivity fragmentActivity);
    void onCreated(FragmentActivity fragmentActivity);
}
