package network

/**
 * Which IP family the silent-auth request may resolve its host to.
 */
enum class IpPolicy {
    IPV4_ONLY,
    IPV6_ONLY,
    ALL
}
