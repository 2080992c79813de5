/*
 * Checks RequestMapper against maps built the way JS hands them over, each converted by
 * ReadableConverter.toMap first.
 */
package app.bridge.mapper

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestMapperTest {
    private fun js(vararg entries: Pair<String, Any?>) = ReadableConverter.toMap(ReadableMap(mapOf(*entries)))

    @Test
    fun turnsJsMapsIntoEachRequest() {
        // The expected request shows the conversions: the integer amount 12 becomes 12.0, the
        // status string becomes the enum, the absent type becomes PaymentType.DEFAULT, and the
        // null array element becomes "".
        val payment = js(
            "paymentId" to "p1", "userId" to "u1", "amount" to 12, "status" to "PAYMENT_FAILED",
            "eventData" to ReadableMap(mapOf("sku" to "A", "tags" to ReadableArray(listOf("x", null)))),
        )
        assertEquals(
            CapturePaymentRequest("p1", "u1", 12.0, PaymentType.DEFAULT, PaymentStatus.PAYMENT_FAILED,
                mapOf("sku" to "A", "tags" to listOf("x", ""))),
            RequestMapper.toCapturePaymentRequest(payment),
        )

        // Snake_case keys fill camelCase fields; a null ga_session_id is expected as "", while
        // absent keys stay null.
        val user = js("id" to "u1", "email" to "a@b.c", "mixpanel_distinct_id" to "mx", "is_first_time_user" to true,
            "ga_session_id" to null)
        assertEquals(
            UserDataRequest(id = "u1", email = "a@b.c", mixpanelDistinctId = "mx", isFirstTimeUser = true, gaSessionId = ""),
            RequestMapper.toUserDataRequest(user),
        )

        // The clevertapId entry becomes the IntegrationData's only argument.
        assertEquals(IntegrationData("ct-1"), RequestMapper.toIntegrationData(js("clevertapId" to "ct-1")))
        // An absent userId is expected as "".
        assertEquals(RemovePaymentRequest("p1", ""), RequestMapper.toRemovePaymentRequest(js("paymentId" to "p1")))
    }
}
