package app.secure

import java.net.URI
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClients
import network.IpFamilyDns
import network.IpPolicy
import retrofit2.Response

/**
 * Resolves and selects network addresses based on DNS policies (IPv4/IPv6).
 */
internal class HostResolver(private val apiManager: ApiClients) : ResultWrapper() {

    /**
     * Returns whether the given hostname has any suitable addresses under the provided policy.
     *
     * @param hostname The host to check.
     * @param policy The [IpPolicy] to apply during DNS resolution.
     * @return `true` if any matching addresses exist; otherwise `false`.
     */
    fun hasAddresses(
        hostname: String,
        policy: IpPolicy
    ): Boolean {
        // Only UnknownHostException maps to false; any other exception from lookup reaches the
        // caller.
        return try {
            IpFamilyDns(policy).lookup(hostname).isNotEmpty()
        } catch (e: UnknownHostException) {
            false
        }
    }

    /**
     * Selects an [IpPolicy] under which the host of the given URL resolves: the primary
     * policy first, then the other IP family.
     *
     * @param url URL whose host is resolved.
     * @param primaryPolicy Policy to evaluate first.
     * @return Valid [IpPolicy] or null if none are viable or the URL has no host.
     */
    fun selectPolicy(url: String, primaryPolicy: IpPolicy): IpPolicy? {
        val host = runCatching { URI(url).host }.getOrNull().takeIf { !it.isNullOrBlank() } ?: return null
        // Any primary other than IPV6_ONLY falls back to IPV6_ONLY, so IPV4_ONLY pairs with
        // IPV6_ONLY and IPV6_ONLY with IPV4_ONLY.
        val fallbackPolicy = if (primaryPolicy == IpPolicy.IPV6_ONLY) IpPolicy.IPV4_ONLY else IpPolicy.IPV6_ONLY
        return when {
            // The fallback lookup runs only when the primary finds nothing, so at most two
            // blocking DNS lookups happen.
            hasAddresses(host, primaryPolicy) -> primaryPolicy
            hasAddresses(host, fallbackPolicy) -> fallbackPolicy
            else -> null
        }
    }

    /**
     * Resolves an appropriate [IpPolicy] (unless [IpPolicy.ALL] is given) and fetches the URI
     * through the client created for that policy.
     *
     * @param uri The endpoint to resolve and fetch.
     * @param policy Primary DNS resolution policy.
     * @return Result of the fetch.
     * @throws UnknownHostException if no valid host policy can be resolved.
     */
    suspend fun resolveAddress(uri: String, policy: IpPolicy): Response<String> {
        // ALL skips DNS checks; other policies are resolved inside withContext, away from the
        // calling coroutine's dispatcher.
        val selectedPolicy = if (policy == IpPolicy.ALL) policy
        else withContext(Dispatchers.IO) {
            selectPolicy(uri, policy)
        } ?: throw UnknownHostException("No DNS addresses found for $uri with any policy")
        // A client is requested for each call, matching the policy that actually resolved.
        val client = apiManager.createPolicyApi(selectedPolicy)
        val response = client.fetchRaw(uri)
        return response
    }
}
