/*
 * Gson-mapped response with one nullable state string, serializable as a whole.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class StateApiResponse(
    @SerializedName("state")
    val state: String?
) : Serializable
