/*
 * Builds every portal and API URL from one base URL chosen by environment mode. The base always
 * loses trailing slashes, so each path is joined with exactly one slash. activeEnvironment is
 * shared state that every default mode argument reads, so changing it sends all later URL builds
 * to the new server.
 */
package com.zenretor.app.config

import com.zenretor.app.BuildConfig
import java.net.URI
import java.util.Locale

/**
 * Where the portal lives: the production site and the two dev servers that BuildConfig names.
 * The system property zenretor.devBaseUrl, read each time a URL is asked for, replaces the
 * emulator's base URL, so a run on this machine points the local dev environment at its own
 * server.
 */
object AppConfig {

    enum class EnvironmentMode { PRODUCTION, LAN, EMULATOR }

    private const val DEV_BASE_URL_PROPERTY = "zenretor.devBaseUrl"

    /** The dev server that the error card's toggle switches to: the emulator's localhost. */
    val localDevEnvironment = EnvironmentMode.EMULATOR

    /**
     * Volatile, so a switch made on one thread is seen by URL builds on any other.
     */
    @Volatile
    var activeEnvironment: EnvironmentMode = EnvironmentMode.PRODUCTION

    private val GOOGLE_AUTH_HOSTS = setOf("accounts.google.com", "accounts.youtube.com")

    fun getActiveBaseUrl(mode: EnvironmentMode = activeEnvironment): String {
        val base = when (mode) {
            EnvironmentMode.PRODUCTION -> BuildConfig.PRODUCTION_BASE_URL
            EnvironmentMode.LAN -> BuildConfig.LAN_BASE_URL
            // A missing or blank property falls back to the build's emulator URL.
            EnvironmentMode.EMULATOR -> System.getProperty(DEV_BASE_URL_PROPERTY)
                ?.takeIf { it.isNotBlank() } ?: BuildConfig.EMULATOR_BASE_URL
        }
        // For example, " host/ " becomes "host", so getInitialAuthUrl and getUserApiUrl add their
        // paths after a single slash.
        return base.trim().trimEnd('/')
    }

    fun getInitialAuthUrl(mode: EnvironmentMode = activeEnvironment): String =
        getActiveBaseUrl(mode) + BuildConfig.INITIAL_AUTH_PATH

    fun getAuthenticatedHomeUrl(mode: EnvironmentMode = activeEnvironment): String =
        getActiveBaseUrl(mode) + BuildConfig.AUTHENTICATED_HOME_PATH

    /** The user area's API scripts, e.g. getUserApiUrl("notifications.php"). */
    fun getUserApiUrl(endpoint: String, mode: EnvironmentMode = activeEnvironment): String =
        getActiveBaseUrl(mode) + "/user/api/" + endpoint.trimStart('/')

    fun isInternalHost(host: String?): Boolean {
        val cleanHost = host?.trim()?.lowercase(Locale.ROOT)
        if (cleanHost.isNullOrEmpty()) return false
        if (cleanHost == "localhost") return true
        // The host of every mode counts, not only the active one's. A base URL that fails to parse
        // gives a null host and matches nothing.
        return EnvironmentMode.values().any { hostOf(getActiveBaseUrl(it)) == cleanHost }
    }

    fun isGoogleAuthHost(host: String?): Boolean =
        host?.trim()?.lowercase(Locale.ROOT) in GOOGLE_AUTH_HOSTS

    /** Outside PRODUCTION, a localhost or 127.0.0.1 URL is pointed at the active dev server's host. */
    fun rewriteLocalhostIfNeeded(url: String, mode: EnvironmentMode = activeEnvironment): String {
        if (mode == EnvironmentMode.PRODUCTION) return url
        val devHost = hostOf(getActiveBaseUrl(mode)) ?: return url
        return url.replaceFirst(Regex("^(\\w+://)(localhost|127\\.0\\.0\\.1)(?=[:/?#]|$)", RegexOption.IGNORE_CASE), "$1$devHost")
    }

    /**
     * A URL that can't be parsed, or that has no host, gives null, which callers treat as no
     * match.
     */
    private fun hostOf(url: String): String? =
        runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull()
}
