package com.prirador.autoread.main

import android.content.Context
import com.prirador.autoread.model.OTPAutoReadData
import otpreader.AutoReadReader
import otpreader.WhatsAppSession
import whatsapp.WhatsAppAccount
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * SDK entrypoint for OTP Auto Read
 */
internal object AutoReadSDK {

    private val reader by lazy { AutoReadReader() }
    private var session: WhatsAppSession? = null

    /**
     * Begin a session to listen for OTP via different channels (eg. WhatsApp)
     *
     * To end the session and free up resources, call [stop]
     */
    fun start(context: Context, onComplete: (Result<OTPAutoReadData>) -> Unit) {
        // A second start while a session exists is ignored; call stop first to start a new one.
        if (session != null) return
        session = WhatsAppSession(context, onComplete)
    }

    /**
     * Begin listening for OTP via WhatsApp zero-tap
     *
     * Returns true if a handshake was sent to at least one installed WhatsApp app
     */
    fun startHandshake(context: Context, onComplete: (Result<OTPAutoReadData>) -> Unit): Boolean {
        // Replacing the callback and clearing pending means an incoming broadcast is matched only
        // against handshakes sent by this call.
        reader.apply {
            this.callback = onComplete
            this.pending.clear()
        }
        val cons = reader.checker.isInstalled(context, WhatsAppAccount.CONSUMER)
        if (cons) {
            // Each installed app gets its own correlation id, tagged so the receiver can report
            // which app supplied the OTP.
            val correlationId = UUID.randomUUID()
            reader.checker.handshake(correlationId, context, WhatsAppAccount.CONSUMER)
            reader.pending.add("consumer" to correlationId)
        }
        val biz = reader.checker.isInstalled(context, WhatsAppAccount.BUSINESS)
        if (biz) {
            val correlationId = UUID.randomUUID()
            reader.checker.handshake(correlationId, context, WhatsAppAccount.BUSINESS)
            reader.pending.add("business" to correlationId)
        }
        // Held weakly so the receiver does not keep the reader alive; once it is collected,
        // broadcasts are dropped.
        PriradorAutoReadZeroTapReceiver.otpReaderImpl = WeakReference(reader)
        // False when neither app is installed, meaning no handshake was sent.
        return biz || cons
    }

    /**
     * Terminate the reader session to free resources
     */
    fun stop() {
        session?.release()
        session = null
    }
}
