/*
 * Resolves hosts with the system resolver and keeps only the IPv6 addresses, only the IPv4
 * addresses, or all of them, as the policy selects.
 */
package network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

internal class IpFamilyDns(private val policy: IpPolicy) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)

        // When a host has no address of the chosen family, the list is empty and OkHttp has no
        // address to connect to.
        val policyAddresses = when (policy) {
            IpPolicy.IPV6_ONLY -> addresses.filterIsInstance<Inet6Address>()
            IpPolicy.IPV4_ONLY -> addresses.filterIsInstance<Inet4Address>()
            IpPolicy.ALL -> addresses
        }

        return policyAddresses
    }
}
