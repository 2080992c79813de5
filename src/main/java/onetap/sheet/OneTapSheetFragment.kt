/*
 * Shows a bottom sheet that lists contacts passed in as arguments and lets the user pick one to
 * start an SDK session, or leave the sheet. The auth config and terms are read in onCreateDialog,
 * which DialogFragment runs before onCreateView, so they are set before onViewCreated builds the
 * list and terms row and reports dialogShown through the service's responseCallback. A pick runs
 * onContactSelected, which starts the session in the background, logs the choice and reports
 * contactSelected. The userAborted flag links that handler to onDestroyView, which reports a
 * cancel only while the flag is still true.
 */
package onetap.sheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.SelectedContact
import app.device.AppUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.network.model.TermsAndConditions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onetap.adapter.ContactAdapter
import onetap.ids.LayoutIds
import onetap.ids.StringIds
import onetap.ids.ViewIds
import onetap.model.AuthConfig
import onetap.model.ContactItem
import org.json.JSONObject

/**
 * Stays true unless a contact is picked, so closing the sheet any other way is reported as a
 * cancel in onDestroyView, except when the activity is recreated for a configuration change.
 */
internal class OneTapSheetFragment : BottomSheetDialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ContactAdapter

    private lateinit var authConfig: AuthConfig
    /**
     * Null when the "tnc" argument is absent; then the terms row is hidden and the layout's own
     * title is kept.
     */
    private var termsAndConditions: TermsAndConditions? = null
    private lateinit var useDifferentTv: TextView
    private lateinit var titleTv: TextView
    private var userAborted: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // On API 33 and later the typed getParcelable overload is used, and the deprecated one
        // below that; a missing config falls back to a default AuthConfig.
        authConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("auth_config", AuthConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable<AuthConfig>("auth_config")
        } ?: AuthConfig()
        termsAndConditions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("tnc", TermsAndConditions::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable("tnc")
        }
        return BottomSheetDialog(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.onetapSheet, container, false)
    }

    override fun onDestroyView() {
        val mService = (PriradorSdkManager.getService() as? PriradorServiceImpl) ?: run {
            super.onDestroyView()
            return
        }
        // Example: after a pick userAborted is false, so no cancel is sent and the event logs
        // hasUserAborted false. A rotation while the sheet is open also gives false, because the
        // activity is changing configurations.
        val aborted = userAborted && activity?.isChangingConfigurations != true
        if (aborted) {
            mService.responseCallback?.invoke(AuthResult.userCancelled())
        }
        val event = JSONObject().apply {
            put("hasUserAborted", aborted)
        }
        mService.logEvent("native_onetap_dialog_close", event)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing "items" argument yields an empty list, so the sheet shows no rows.
        val contacts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelableArrayList(
                "items",
                ContactItem::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelableArrayList<ContactItem>("items")
        } ?: emptyList()

        // Must run before the adapter is built, because the click handler writes to the lateinit
        // useDifferentTv and titleTv.
        bindViews(view)

        // onContactSelected runs first, so userAborted is already false if the sheet is closed
        // afterwards. The handler then marks every item -1 and the tapped one 1 on the same list
        // the adapter holds, and redraws it.
        adapter = ContactAdapter(contacts) { contact: ContactItem, _: Int ->
            onContactSelected(contact)

            // unselect all items
            for (c in contacts) {
                c.setSelectionState(-1)
            }
            contact.setSelectionState(1)
            adapter.notifyDataSetChanged()

            // disable the "use different" option
            useDifferentTv.setOnClickListener(null)
            useDifferentTv.isEnabled = false
            useDifferentTv.alpha = 0.4f

            // change title
            val title = termsAndConditions?.secondTitle?.takeIf { it.isNotEmpty() } ?: requireContext().resources.getString(StringIds.defaultSecondTitle)
            titleTv.text = title
        }

        recyclerView.adapter = adapter

        val termsLayout: LinearLayout = view.findViewById(ViewIds.termsLayout)!!
        val termsDivider: FrameLayout = view.findViewById(ViewIds.termsDivider)!!
        // The terms row and divider appear only when terms were passed; the consent text then
        // opens the terms link.
        termsAndConditions?.let { tnc ->
            termsLayout.visibility = View.VISIBLE
            termsDivider.visibility = View.VISIBLE
            val consentTv: TextView = view.findViewById(ViewIds.consentTv)!!
            consentTv.text = tnc.consentText
            consentTv.setOnClickListener(::onTermsClick)
        } ?: run {
            termsLayout.visibility = View.GONE
            termsDivider.visibility = View.GONE
        }

        (PriradorSdkManager.getService() as? PriradorServiceImpl)?.responseCallback?.invoke(AuthResult.dialogShown())
    }

    /**
     * The first title replaces the layout's title only when it is non-empty.
     */
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(ViewIds.recyclerView)!!
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        useDifferentTv = view.findViewById(ViewIds.useDifferentTv)!!
        useDifferentTv.setOnClickListener(::onUseDifferentClick)

        titleTv = view.findViewById(ViewIds.titleTv)!!
        termsAndConditions?.apply {
            firstTitle?.takeIf { it.isNotEmpty() }?.let {
                titleTv.text = it
            }
        }
    }

    private fun onUseDifferentClick(view: View) {
        // Keeps the flag true so onDestroyView reports a cancel. The listener is removed once a
        // contact is picked, so this only runs before any pick.
        userAborted = true
        dismiss()
    }

    private fun onTermsClick(view: View) {
        // The non-null assertion holds because this listener is set only inside the branch where
        // termsAndConditions is non-null.
        val result = AppUtils.openLink(
            requireActivity(),
            termsAndConditions!!.link
        )
        var event: JSONObject? = null
        // On failure the user sees a toast and the exception message is logged; either outcome is
        // logged under the same event name.
        if (result.isFailure) {
            Toast.makeText(requireActivity(), "Sorry! could not open the link", Toast.LENGTH_LONG)
                .show()
            event = JSONObject().apply {
                put("result", "error")
                put("description", result.exceptionOrNull()?.message)
            }
        } else {
            event = JSONObject().apply {
                put("result", "success")
            }
        }
        PriradorSdkManager.getService()?.logEvent(
            "native_onetap_tnc_link_clicked",
            event
        )
    }

    private fun onContactSelected(contact: ContactItem) {
        userAborted = false
        // The launch uses the activity's lifecycleScope on Dispatchers.Default, so the session
        // start is not tied to this fragment's view and keeps going after the sheet closes. The
        // extra parameter is set only when it is non-empty.
        requireActivity().lifecycleScope.launch(Dispatchers.Default) {
            val apiRequest = ApiRequest().apply {
                setSelectedContact(SelectedContact(contact, false))
                setRequestMode(authConfig.requestMode)
                if (!authConfig.extraParam.isNullOrEmpty()) {
                    setExtraParam(authConfig.extraParam!!)
                }
            }
            PriradorSdkManager.startSession(apiRequest, authConfig)
        }
        // The logged event carries the raw contact value and the contact's uuid in base64 form.
        PriradorSdkManager.getService()?.let { service ->
            val event = JSONObject().apply {
                put("contact", contact.contactValue)
                put("uuid", with(AppUtils) { contact.uuid.base64Encode() })
            }
            service.logEvent("native_onetap_dialog_item_selected", event)
        }
        (PriradorSdkManager.getService() as? PriradorServiceImpl)?.responseCallback?.invoke(AuthResult.contactSelected())
    }

    companion object
}
