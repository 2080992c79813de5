package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName as c_2

/**
 * Request model for sending integration info
 */
data class IntegrationRequest(
    @c_2("token") 
    val token: String,
    
    @c_2("install_instance_id") 
    val installInstanceId: String,
    
    @c_2("integration_info") 
    val integrationInfo: Map<String, Any?>,
    
    @c_2("platform") 
    val platform: String
)
