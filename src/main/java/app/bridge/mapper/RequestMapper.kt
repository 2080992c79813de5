/*
 * Builds SDK request objects from the plain maps passed across the bridge. Each field is read by
 * key with a safe cast, so a missing or wrongly typed value falls back to a default or to null
 * instead of throwing a cast error.
 */
package app.bridge.mapper

import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest

internal object RequestMapper {
	fun toCapturePaymentRequest(map: Map<String, Any?>): CapturePaymentRequest {
		// A missing type or status falls back to the names shown. A present string that matches no
		// enum constant makes valueOf throw IllegalArgumentException.
		val type = map["type"] as? String ?: "DEFAULT"
		val status = map["status"] as? String ?: "PAYMENT_COMPLETED"
		// Any map is accepted here without checking its key or value types. A value that is not a
		// map gives null eventData.
		@Suppress("UNCHECKED_CAST")
		val eventData = map["eventData"] as? Map<String, Any>
		// amount accepts any Number, so both a Double from ReadableConverter and an Int work. A
		// missing paymentId or userId becomes an empty string.
		return CapturePaymentRequest(
			paymentId = map["paymentId"] as? String ?: "",
			userId = map["userId"] as? String ?: "",
			amount = (map["amount"] as? Number)?.toDouble() ?: 0.0,
			type = PaymentType.valueOf(type),
			status = PaymentStatus.valueOf(status),
			eventData = eventData
		)
	}

	fun toIntegrationData(map: Map<String, Any?>): IntegrationData = IntegrationData(
		clevertapId = map["clevertapId"] as? String
	)

	fun toRemovePaymentRequest(map: Map<String, Any?>): RemovePaymentRequest = RemovePaymentRequest(
		paymentId = map["paymentId"] as? String ?: "",
		userId = map["userId"] as? String ?: ""
	)

	/**
	 * The keys are snake_case while the parameters are camelCase. Only id defaults to an empty
	 * string; every other field stays null when it is absent or of another type. For example,
	 * is_first_time_user given as the string "true" yields null.
	 */
	fun toUserDataRequest(map: Map<String, Any?>): UserDataRequest = UserDataRequest(
		id = map["id"] as? String ?: "",
		name = map["name"] as? String,
		phone = map["phone"] as? String,
		email = map["email"] as? String,
		mixpanelDistinctId = map["mixpanel_distinct_id"] as? String,
		amplitudeDeviceId = map["amplitude_device_id"] as? String,
		posthogDistinctId = map["posthog_distinct_id"] as? String,
		brazeDeviceId = map["braze_device_id"] as? String,
		gaAppInstanceId = map["ga_app_instance_id"] as? String,
		gaSessionId = map["ga_session_id"] as? String,
		userCreatedAt = map["user_created_at"] as? String,
		isFirstTimeUser = map["is_first_time_user"] as? Boolean,
		netcoreDeviceGuid = map["netcore_device_guid"] as? String
	)
}
