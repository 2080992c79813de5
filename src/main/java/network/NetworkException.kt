package network

import java.io.IOException

/**
 * A request superseded by a newer one to the same endpoint.
 */
class NetworkException : IOException("Request cancelled by a newer request to the same endpoint")
