package com.prirador.v2.android.sdk.main

import com.google.gson.reflect.TypeToken
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse

/**
 * A Gson [TypeToken] for [MerchantConfigResponse].
 */
class MerchantConfigTypeToken : TypeToken<MerchantConfigResponse>()
