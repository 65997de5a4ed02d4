/*
 * Keeps the served base and web URLs in private SharedPreferences with an absolute expiry time,
 * and gives them back only while that time is still ahead.
 */
package com.zalronia.app.core.config

import android.content.Context

// Keeps the last served domains for the next startup, until their ttl has passed
object LegacyDomainStore {
  private const val PREFS = "legacy_domain"

  fun load(ctx: Context): Pair<String?, String?> {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A missing expiry reads as 0, so a store never written also gives two nulls.
    if (System.currentTimeMillis() >= prefs.getLong("expires_at", 0)) return null to null
    return prefs.getString("base_url", null) to prefs.getString("web_url", null)
  }

  fun save(ctx: Context, baseUrl: String, webUrl: String, ttlSeconds: Long) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("base_url", baseUrl)
      .putString("web_url", webUrl)
      .putLong("expires_at", System.currentTimeMillis() + ttlSeconds * 1000)
      .apply()
  }
}
