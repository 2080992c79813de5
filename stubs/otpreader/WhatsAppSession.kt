// Stand-in for the auto-read SDK's SMS session (not served): reads the OTP from Play services' SMS Retriever broadcast.
package otpreader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.prirador.autoread.model.AutoReadChannel
import com.prirador.autoread.model.OTPAutoReadData

/**
 * Listens from construction until [release]; each SMS_RETRIEVED broadcast yields one result.
 */
class WhatsAppSession(context: Context, private val onComplete: (Result<OTPAutoReadData>) -> Unit) {
    private val appContext = context.applicationContext
    private var receiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) onRetrieved(intent)
        }
    }

    init {
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
        try {
            SmsRetriever.getClient(appContext).startSmsRetriever()
        } catch (e: Exception) {
            // Without Play services no broadcast comes; the session just stays silent.
        }
    }

    private fun onRetrieved(intent: Intent) {
        @Suppress("DEPRECATION")
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        when (status?.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                val otp = OTP.find(message)?.value
                if (otp == null) {
                    onComplete(Result.failure(Exception("no OTP in the SMS")))
                } else {
                    val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
                    onComplete(
                        Result.success(
                            OTPAutoReadData(otp, AutoReadChannel.SmsInfo(null, subscriptionId.takeIf { it >= 0 }))
                        )
                    )
                }
            }
            CommonStatusCodes.TIMEOUT -> onComplete(Result.failure(Exception("SMS retriever timed out")))
            else -> onComplete(Result.failure(Exception("SMS retriever status ${status?.statusCode}")))
        }
    }

    fun release() {
        // A context already gone has dropped the receiver itself.
        receiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        receiver = null
    }

    private companion object {
        val OTP = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
    }
}
