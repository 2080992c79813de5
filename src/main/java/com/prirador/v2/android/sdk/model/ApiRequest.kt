package com.prirador.v2.android.sdk.model

import app.init.CredentialClient
import org.json.JSONObject

/**
 * A login request. Its payload holds the fields posted as the intent (channel, mobile, email,
 * countryCode, ...); a payload carrying an "otp" is a verification of that OTP instead.
 */
class ApiRequest : CredentialClient.Listener {
    var payload: JSONObject = JSONObject()
    var params: Map<String, String>? = null
    var config: AppConfig? = null
    var isSkipPasskey: Boolean = false
    var isPasskeyEnabled: Boolean = false
    var onMainInit: Boolean = true
    var flowState: FlowState = FlowState.NONE

    /** The phone-number attempt this request resumes, with that attempt's session; none by default. */
    var phone: Phone? = null

    class Phone(val session: SessionInfo) {
        var isFetch: Boolean = false
    }

    private var selectedContact: SelectedContact? = null

    fun setSelectedContact(contact: SelectedContact) {
        selectedContact = contact
    }

    fun setRequestMode(mode: String) {
        payload.put("channel", mode)
    }

    fun setExtraParam(extraParam: String) {
        params = (params ?: emptyMap()) + ("extraParam" to extraParam)
    }

    fun onetapData(): SelectedContact? = selectedContact

    fun isValid(): Boolean = !payload.has("otp")

    fun isOnMainInit(): Boolean = onMainInit

    fun flowState(): FlowState = flowState

    fun extras(): Map<String, String> =
        payload.keys().asSequence().associateWith { payload.optString(it) }

    fun toJson(): JSONObject = JSONObject()
        .put("payload", payload)
        .put("params", JSONObject(params ?: emptyMap<String, String>()))
        .put("source", config?.source())
}
