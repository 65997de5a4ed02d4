/*
 * Holds the app's base and web URLs in memory: init seeds them from LegacyDomainStore, and
 * refreshBlocking replaces them from a remote JSON config. init must run first, because
 * refreshBlocking saves through the application context it stores. refreshBlocking does its
 * network I/O on the calling thread. The fetch sends signed headers and follows only HTTPS
 * redirects. It can check an HMAC over a key-sorted copy of the body, and it accepts the result
 * only when both URLs start with http. Reads go through an AtomicReference and a volatile field,
 * so other threads can read while a refresh updates them.
 */
package com.zalronia.app.core.config

import android.content.Context
import android.util.Base64
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object LegacyDomainManager {
    // Remote config endpoint
    private const val CONFIG_ENDPOINT = "https://config.example/api/mobile/exampleapp/config"

  private val baseUrlRef = AtomicReference("https://placeholder.invalid/")
  private val webUrlRef = AtomicReference("https://placeholder.invalid")
  private lateinit var appCtx: Context
  @Volatile private var minRequired: Int = 1

  // Optional secret for verifying the response signature; verification is skipped when null
  private val SIGNING_SECRET: String? = null

  /**
   * Writes keys in sorted order with no whitespace, so the HMAC input is the same whatever order
   * the server used. For example, {"b":1,"a":"x"} yields {"a":"x","b":1}. Nested objects recurse,
   * while other values such as arrays are appended through their own toString. Only backslashes
   * and quotes are escaped.
   */
  private fun buildSortedJson(jsonObject: JSONObject): String {
    val builder = StringBuilder()
    builder.append("{")

    val keys = jsonObject.keys().asSequence().toList().sorted()
    for ((index, key) in keys.withIndex()) {
      if (index > 0) builder.append(",")
      builder.append("\"").append(key).append("\":")

      val value = jsonObject.get(key)
      when (value) {
        is String -> {
          // Escape string values
          val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
          builder.append("\"").append(escaped).append("\"")
        }
        is JSONObject -> builder.append(buildSortedJson(value))
        JSONObject.NULL -> builder.append("null")
        else -> builder.append(value)
      }
    }

    builder.append("}")
    return builder.toString()
  }

  /**
   * Redirects are handled by hand so that each hop can be checked. With maxRedirects 5 the loop
   * makes at most six requests. A missing Location, a non-HTTPS target, any other status, or a
   * read failure all yield null.
   */
  private fun httpGetFollowingRedirects(urlStr: String, maxRedirects: Int = 5): String? {
    var currentUrl = URL(urlStr)
    var redirectCount = 0

    while (redirectCount <= maxRedirects) {
      val conn = (currentUrl.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 8000
        readTimeout = 8000
        requestMethod = "GET"
        useCaches = false
        setRequestProperty("Accept", "application/json")

        // Expired signature protection headers
        val timestamp = System.currentTimeMillis() / 1000
        val appName = "exampleapp"
        val appVersion = "1.0"
        // The signed string is name, version and Unix-seconds timestamp joined by colons,
        // recomputed for every request including redirect hops.
        val signature = generateSecureSignature("$appName:$appVersion:$timestamp")
        val apiKey = "YOUR_API_KEY"

        // App identification headers
        setRequestProperty("User-Agent", "ExampleApk EXAMPLEAPP/$appVersion")
        setRequestProperty("X-App-Version", appVersion)
        setRequestProperty("X-App-Name", appName)
        setRequestProperty("X-API-Key", apiKey)
        setRequestProperty("X-Timestamp", timestamp.toString())
        setRequestProperty("X-Signature", signature)
        setRequestProperty("Cache-Control", "no-cache")
      }

      // A connection failure becomes -1, which falls through to the final disconnect-and-null
      // branch.
      val code = try { conn.responseCode } catch (_: Exception) { -1 }

      if (code == 200) {
        val stream = try { conn.inputStream } catch (_: Exception) { return null }
        return try {
          stream.use { it.reader().readText() }
        } catch (_: Exception) { null }
      }

      if (code == 307 || code == 308 || code == 301 || code == 302 || code == 303) {
        val location = conn.getHeaderField("Location")
        conn.disconnect()
        if (location.isNullOrBlank()) return null

        // Location is resolved against the current URL, so relative redirects work.
        val nextUrl = URL(currentUrl, location)
        if (!nextUrl.protocol.equals("https", ignoreCase = true)) return null
        currentUrl = nextUrl
        Log.d("Config", "Following redirect to: $currentUrl")
        redirectCount++
        continue
      }

      conn.disconnect()
      return null
    }

    return null
  }

  fun init(context: Context) {
    appCtx = context.applicationContext
    // Stored values override the defaults only when non-blank, so an empty store keeps the
    // fallback URLs.
    val (b, w) = LegacyDomainStore.load(appCtx)
    if (!b.isNullOrBlank()) baseUrlRef.set(b)
    if (!w.isNullOrBlank()) webUrlRef.set(w)
  }

  /**
   * Returns an empty string if HMAC setup fails, so the X-Signature header is still sent.
   */
  private fun generateSecureSignature(data: String): String {
    val secret = "YOUR_SIGNING_SECRET"
    return try {
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
      val hash = mac.doFinal(data.toByteArray())
      Base64.encodeToString(hash, Base64.NO_WRAP)
    } catch (e: Exception) {
      ""
    }
  }

  private fun verifyHmac(payload: String, sigB64: String, secret: String): Boolean {
    return runCatching {
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
      val sig = mac.doFinal(payload.toByteArray())
      // A malformed base64 signature throws inside runCatching and counts as a mismatch.
      sig.contentEquals(Base64.decode(sigB64, Base64.DEFAULT))
    }.getOrDefault(false)
  }

  fun baseUrl(): String = baseUrlRef.get()

    fun webUrl(): String = webUrlRef.get()

    fun minAppVersionRequired(): Int = minRequired

  fun refreshBlocking() {
    try {
        // Fetch remote config
      val json = httpGetFollowingRedirects(System.getProperty("config.endpoint", CONFIG_ENDPOINT)) ?: return
        if (json.isBlank()) return // silent skip

      val obj = JSONObject(json)
        // If signing secret configured, verify signature; else accept unsigned (no logs)
        SIGNING_SECRET?.let { secret ->
        val sig = obj.optString("signature", "")
        // signature and alg are removed from a copy, so the payload matches what was signed and
        // obj keeps its fields.
        val mut = JSONObject(obj.toString()).apply { remove("signature"); remove("alg") }
        val payload = buildSortedJson(mut)
        if (!verifyHmac(payload, sig, secret)) return
      }

      // Keep cached/fallback values if required fields are missing
      if (!obj.has("base_url") || !obj.has("web_url")) {
        Log.w("Config", "Server response missing required fields, using cached/fallback values")
        return
      }

      val b = obj.optString("base_url", "").trimEnd('/') + "/"
      val w = obj.optString("web_url", b).trimEnd('/')
      val ttl = obj.optLong("ttl_seconds", 86400)
      // minRequired is updated even when the URL check below rejects the response.
      minRequired = obj.optInt("min_app_version", 1)

      // The prefix test accepts both http and https. ttl, which defaults to 86400 seconds, is only
      // handed to the store.
      if (b.startsWith("http") && w.startsWith("http")) {
        baseUrlRef.set(b)
        webUrlRef.set(w)
        // save for next startup
        LegacyDomainStore.save(appCtx, b, w, ttl)
        Log.d("Config", "Config updated successfully: base=$b, web=$w")
      } else {
        Log.w("Config", "Invalid URLs in server response, keeping current values")
      }
    } catch (_: Exception) {
      // offline/unreachable => ignore silently (no error logs)
    }
  }
}
