/*
 * Starts a social sign-in for the given provider. For Facebook and Google types it tracks an
 * event, passes the provider's request to the matching SSO handler, and suspends. When the handler
 * calls back with JSON, it launches in the given scope, sends the response to the server handler,
 * delivers the AuthResult through invokeResponse, and then resumes. Other types get an AuthResult
 * looked up by the type's name straight away.
 */
package com.prirador.v2.android.sdk.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.ProviderType
import com.prirador.v2.android.sdk.model.SdkAuthParams as SocialProvider
import org.json.JSONObject
import app.device.Logger
import kotlin.coroutines.resume

internal class SocialLoginStarter(
	private val provider: SocialProvider,
	private val impl: PriradorServiceImpl,
	private val callback: (String) -> Unit,
) {
	suspend operator fun invoke(scope: CoroutineScope) {
		when(provider.providerType) {
			ProviderType.FACEBOOK_SDK, ProviderType.FACEBOOK -> {
				impl.trackEvent("native_facebook_sdk_headless_sdk")
				// If the SSO handler never calls back, invoke stays suspended until its coroutine
				// is cancelled.
				suspendCancellableCoroutine<Unit> { cont ->
					val ssoHandler = impl.facebookSsoHandler!!
					val request = provider.start()
					val ssoCallback: (JSONObject) -> Unit = { ssoSdkResponse: JSONObject ->
						Logger.logDebug(ssoSdkResponse.toString())
						scope.launch {
							val result = impl.serverHandler.fetchAuthResult(
								mapOf("ssoSdkResponse" to ssoSdkResponse.toString())
							)
							impl.invokeResponse(result.first)
							// Only the Facebook path hands the second part of the server result,
							// when it is not null, to the callback.
							result.second?.let(callback)
							// The isActive check stops a repeated callback, or one that arrives
							// after cancellation, from resuming the continuation a second time,
							// which would throw.
							if (cont.isActive) {
								cont.resume(Unit)
							}
						}
					}
					ssoHandler.startSso(request, ssoCallback)
				}
			}
			ProviderType.GOOGLE_SDK, ProviderType.GMAIL -> {
				impl.trackEvent("native_google_sdk_headless_sdk")
				suspendCancellableCoroutine<Unit> { cont ->
					val ssoHandler = impl.googleSsoHandler!!
					val request = provider.start()
					val googleCallback: (JSONObject) -> Unit = { ssoSdkResponse: JSONObject ->
						scope.launch {
							val result = impl.serverHandler.fetchAuthResult(
								mapOf("ssoSdkResponse" to ssoSdkResponse.toString())
							)
							impl.invokeResponse(result.first)
							if (cont.isActive) {
								cont.resume(Unit)
							}
						}
					}
					ssoHandler.startSso(request, googleCallback)
				}
			}
			else -> {
				impl.invokeResponse(AuthResult.fromName(provider.providerType.name))
			}
		}
	}
}
