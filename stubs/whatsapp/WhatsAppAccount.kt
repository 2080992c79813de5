// Stand-in for the WhatsApp OTP SDK's client type (consumer or business app); that SDK is not served.
package whatsapp

enum class WhatsAppAccount(val packageName: String) {
    CONSUMER("com.whatsapp"),
    BUSINESS("com.whatsapp.w4b")
}
