/*
 * Routes an incoming zero-tap broadcast through the reader's pending handshakes, checking the
 * intent against each correlation id in order. The first success reaches the reader's callback
 * with its channel. Errors are gathered into one text and sent as a single failure from the last
 * entry's error handler.
 */
package com.prirador.autoread.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prirador.autoread.model.AutoReadChannel
import com.prirador.autoread.model.OTPAutoReadData
import otpreader.AutoReadReader
import java.lang.ref.WeakReference

/**
 * Listen for incoming zero-tap broadcasts and route them to the pending handshakes
 */
internal class PriradorAutoReadZeroTapReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returns quietly when startHandshake never set a reader or the reader has been
        // garbage-collected.
        val reader = otpReaderImpl.get() ?: return
        val errorBuilder = StringBuilder()
        // Shared by every entry's handlers, so only the first match is delivered as a success.
        var isCompleted = false
        reader.pending.forEachIndexed { i, entry ->
            reader.otpReader.value.processZeroTapIntent(
                intent,
                entry.second.toString(),
                {
                    if (!isCompleted) {
                        isCompleted = true
                        val channel =
                            if (entry.first == "business") AutoReadChannel.WaBusiness else AutoReadChannel.WaConsumer
                        reader.callback?.invoke(Result.success(OTPAutoReadData(it, channel)))
                    }
                },
                { automationError, exception ->
                    if (!isCompleted) {
                        automationError?.let {
                            errorBuilder.appendLine("${it.name}")
                        }
                        exception?.message?.let {
                            errorBuilder.appendLine(it)
                        }
                        errorBuilder.appendLine()

                        // With two pending entries, only index 1's error sends the failure,
                        // carrying every error appended before it. An empty pending list calls
                        // nothing.
                        if (i == reader.pending.lastIndex) {
                            val message = errorBuilder.toString()
                            reader.callback?.invoke(Result.failure(Exception(message)))
                        }
                    }
                }
            )
        }
    }

    /**
     * Held weakly so the receiver does not keep the reader alive.
     */
    companion object {
        /**
         * Store reference to main application instance for automation broadcast callbacks
         */
        var otpReaderImpl = WeakReference<AutoReadReader>(null)
    }
}
