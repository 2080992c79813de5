/*
 * Models whether one-tap auth is set up: Configured holds an AuthConfig and an optional selected
 * contact, while Disabled holds nothing, so a `when` over the two types can be exhaustive.
 */
package com.prirador.v2.android.sdk.main

import onetap.model.AuthConfig
import com.prirador.v2.android.sdk.model.SelectedContact

internal sealed class OnetapAuthType {
	class Configured(
		val authConfig: AuthConfig,
		private val onetapRequestData: SelectedContact?
	) : OnetapAuthType() {
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is Configured) return false


			if (authConfig != other.authConfig) return false
			if (onetapRequestData != other.onetapRequestData) return false

			return true
		}

		override fun hashCode(): Int {
			var result = authConfig.hashCode()
			// A null contact hashes as 0, so two Configured values with equal configs and no
			// contact have equal hashes, matching equals.
			result = 31 * result + (onetapRequestData?.hashCode() ?: 0)
			return result
		}

		override fun toString(): String {
			return "OnetapAuthType(authConfig=$authConfig, onetapRequestData=$onetapRequestData)"
		}

	}
	object Disabled : OnetapAuthType()
}
