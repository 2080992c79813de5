// Stand-in for the WhatsApp OTP SDK's zero-tap reader (install check, handshake, incoming OTP intent); that SDK is not served.
package otpreader

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.prirador.autoread.model.OTPAutoReadData
import whatsapp.WhatsAppAccount
import java.util.UUID

/**
 * The handshake is a broadcast [ACTION_OTP_REQUESTED] to the WhatsApp app carrying the handshake id
 * ([EXTRA_HANDSHAKE_ID]) and a PendingIntent of the caller ([EXTRA_CALLER]). WhatsApp answers with
 * [ACTION_OTP_RETRIEVED] carrying the same id and the code ([EXTRA_CODE]).
 */
class AutoReadReader {
    var callback: ((Result<OTPAutoReadData>) -> Unit)? = null
    val pending = mutableListOf<Pair<String, UUID>>()
    val checker = Checker()
    val otpReader = lazy { ZeroTapReader() }

    class Checker {
        fun isInstalled(context: Context, account: WhatsAppAccount): Boolean = try {
            context.packageManager.getPackageInfo(account.packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        fun handshake(handshakeId: UUID, context: Context, account: WhatsAppAccount) {
            val caller = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_OTP_REQUESTED), PendingIntent.FLAG_IMMUTABLE
            )
            context.sendBroadcast(
                Intent(ACTION_OTP_REQUESTED)
                    .setPackage(account.packageName)
                    .putExtra(EXTRA_HANDSHAKE_ID, handshakeId.toString())
                    .putExtra(EXTRA_CALLER, caller)
            )
        }
    }

    class ZeroTapReader {
        fun processZeroTapIntent(
            intent: Intent,
            handshakeId: String,
            onCode: (String) -> Unit,
            onError: (AutomationError?, Exception?) -> Unit
        ) {
            val code = intent.getStringExtra(EXTRA_CODE)
            when {
                intent.action != ACTION_OTP_RETRIEVED -> onError(AutomationError.INVALID_INTENT, null)
                intent.getStringExtra(EXTRA_HANDSHAKE_ID) != handshakeId -> onError(AutomationError.HANDSHAKE_ID_MISMATCH, null)
                code.isNullOrEmpty() -> onError(AutomationError.MISSING_CODE, null)
                else -> onCode(code)
            }
        }
    }

    companion object {
        const val ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED"
        const val ACTION_OTP_RETRIEVED = "com.whatsapp.otp.OTP_RETRIEVED"
        const val EXTRA_HANDSHAKE_ID = "request_id"
        const val EXTRA_CALLER = "_ci_"
        const val EXTRA_CODE = "code"
    }
}

enum class AutomationError {
    INVALID_INTENT,
    HANDSHAKE_ID_MISMATCH,
    MISSING_CODE
}
