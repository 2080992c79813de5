/* Stand-in for the Fenbelor attribution server (an ad service): a loopback HTTP server that answers from what it receives. */
package io.fenbelor.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * POST /<operation> with a JSON body. A body without a token is refused (401). initialize answers
 * with the caller's IP, its link as deeplink and, when a source is given, a campaign of that name;
 * handle_deeplink echoes the link, marking it as Fenbelor's when its host is [linkHost].
 */
class AttributionServer(private val linkHost: String) : AutoCloseable {

  class Received(val path: String, val headers: Map<String, String>, val body: JsonObject)

  private val received = LinkedBlockingQueue<Received>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  init {
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

  /** The next request received, or null after [seconds]. */
  fun takeRequest(seconds: Long = 10): Received? = received.poll(seconds, TimeUnit.SECONDS)

  private fun answer(exchange: HttpExchange) {
    val operation = exchange.requestURI.path.trimStart('/')
    val body = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).asJsonObject
    received.add(Received(operation, exchange.requestHeaders.mapValues { it.value.first() }, body))

    val reply = JsonObject()
    val status = if (body.get("token")?.asString.isNullOrBlank()) 401 else 200
    reply.addProperty("status", status)
    reply.addProperty("msg", if (status == 200) "ok" else "token required")
    if (status == 200) when (operation) {
      "initialize" -> {
        reply.add("ip_location_data", JsonObject().apply { addProperty("ip", exchange.remoteAddress.address.hostAddress) })
        body.get("link")?.let { reply.add("deeplink", it) }
        reply.addProperty("root_domain", false)
        body.get("source")?.asString?.let { source ->
          reply.add("campaign_data", JsonObject().apply {
            addProperty("id", source)
            addProperty("name", source)
            addProperty("type", if (body.has("link")) "link" else "source")
            addProperty("installed_at", System.currentTimeMillis().toString())
          })
        }
      }
      "handle_deeplink" -> {
        val url = body.get("deeplink_url").asString
        reply.add("data", JsonObject().apply {
          addProperty("deeplink", url)
          addProperty("is_fenbelor", runCatching { URI(url).host == linkHost }.getOrDefault(false))
          addProperty("processing", false)
        })
      }
    }
    val bytes = reply.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}
