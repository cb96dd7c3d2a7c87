/*
 * Decides how the app should treat each requested URL: allow it, block it, hand it to an external
 * app, or redirect it to a safe internal route. evaluateNavigation holds the main rules, and the
 * path helpers below decide whether an internal URL points at a forbidden root page or at an
 * allowed area. Three volatile fields persist across calls and guard against fast repeated forced
 * redirects. findSafeBackSteps scans browsing history for a safe page to go back to.
 * sanitizeNotificationTargetUrl turns a notification link into an absolute URL and then applies
 * the same evaluation.
 */
package com.zenretor.app.navigation

import com.zenretor.app.config.AppConfig
import java.net.URI
import java.util.Locale

object YetuNavigationPolicy {

    /**
     * Callers act on exactly one of these four outcomes; reason strings are user-facing Portuguese
     * text.
     */
    sealed class NavigationDecision {
        data class Allow(val url: String) : NavigationDecision()
        data class Block(val reason: String) : NavigationDecision()
        data class RedirectToSafeRoute(val safeUrl: String, val reason: String) : NavigationDecision()
        data class OpenExternal(val uriString: String) : NavigationDecision()
    }

    /**
     * Compared against paths after normalizePath, so entries must be lowercase with no trailing
     * slash.
     */
    private val FORBIDDEN_ROOT_PATHS = setOf(
        "", "/", "/index", "/index.html", "/index.php", "/home", "/home.html", "",
        "/login", "/login.html", "/login.php", "/register", "/register.html", "/register.php",
        "/public", "/public/index", "/public/index.html", "/public/index.php",
        "/public/login.html", "/public/register.html",
        "/zenretor", "/zenretor/index", "/zenretor/index.html",
        "/zenretor/index.php", "/zenretor/login", "/zenretor/login.html",
        "/zenretor/register", "/zenretor/register.html",
        "/zenretor/public", "/zenretor/public/index", "/zenretor/public/index.html",
        "/zenretor/public/index.php"
    )

    /**
     * A forced redirect to the same fallback is counted only while it falls within this many
     * milliseconds of the first one in the series.
     */
    private const val LOOP_GUARD_WINDOW_MS = 1500L
    private const val MAX_FORCED_REDIRECTS_IN_WINDOW = 3

    /**
     * State shared by every caller of this object; only the forbidden-root branch of
     * evaluateNavigation and resetLoopGuard write it.
     */
    @Volatile private var lastForcedRedirectTarget: String? = null
    @Volatile private var lastForcedRedirectTimeMs: Long = 0L
    @Volatile private var forcedRedirectCountInWindow: Int = 0

    /**
     * Clears the loop guard so the next forbidden-root hit starts a fresh series at count 1.
     */
    fun resetLoopGuard() {
        lastForcedRedirectTarget = null
        lastForcedRedirectTimeMs = 0L
        forcedRedirectCountInWindow = 0
    }

    /**
     * Checks run in a fixed order, and the first matching rule decides. Blocked schemes come
     * before allowed ones, then external apps, then unsupported schemes. Host-based rules apply
     * only after the localhost rewrite and parsing, and the forbidden-root check runs last.
     */
    fun evaluateNavigation(
        rawTargetUrl: String?,
        currentUrl: String? = null,
        isUserAuthenticated: Boolean = false,
        environmentMode: AppConfig.EnvironmentMode = AppConfig.activeEnvironment
    ): NavigationDecision {
        val target = rawTargetUrl?.trim().orEmpty()
        if (target.isEmpty()) return NavigationDecision.Block("URL vazia")

        val lowerTarget = target.lowercase(Locale.ROOT)
        // This check comes first, so a javascript: or data: URL is blocked before the about:blank
        // and blob: allowance can match it.
        if (lowerTarget.startsWith("javascript:") ||
            lowerTarget.startsWith("data:")
        ) {
            return NavigationDecision.Block("Esquema não suportado: ${lowerTarget.substringBefore(':')}")
        }
        if (lowerTarget.startsWith("about:blank") ||
            lowerTarget.startsWith("blob:")
        ) {
            return NavigationDecision.Allow(target)
        }

        val scheme = extractScheme(target)
        if (scheme != null && EXTERNAL_INTENT_SCHEMES.contains(scheme)) {
            return NavigationDecision.OpenExternal(target)
        }

        if (scheme != null && scheme != "http" && scheme != "https") {
            return NavigationDecision.Block("Esquema não suportado: $scheme")
        }

        // Every later step uses the rewritten URL, while the final comparison uses the original
        // trimmed target.
        val targetAfterLocalhostRewrite = AppConfig.rewriteLocalhostIfNeeded(target, environmentMode)

        val parsedUri = parseUriSafely(targetAfterLocalhostRewrite)
            ?: return NavigationDecision.Block("URL malformada: $target")

        val targetHost = parsedUri.host?.lowercase()?.trim().orEmpty()

        // WhatsApp hosts are checked before the internal-host test, so they are always handed to
        // an external app.
        if (targetHost == "wa.me" || targetHost == "api.whatsapp.com" || targetHost == "web.whatsapp.com") {
            return NavigationDecision.OpenExternal(targetAfterLocalhostRewrite)
        }

        // Google sign-in hosts stay inside the app even though they are not internal hosts.
        if (AppConfig.isGoogleAuthHost(targetHost)) {
            return NavigationDecision.Allow(targetAfterLocalhostRewrite)
        }

        if (!AppConfig.isInternalHost(targetHost)) {
            return NavigationDecision.OpenExternal(targetAfterLocalhostRewrite)
        }

        val canonicalUrl = canonicalizeInternalUrl(targetAfterLocalhostRewrite, parsedUri, environmentMode)
        val isForbidden = isForbiddenRoot(canonicalUrl)

        if (isForbidden) {
            val safeFallback = getSafeFallbackUrl(isUserAuthenticated, environmentMode)

            // If the user is already on the fallback page, redirecting there again would change
            // nothing, so the navigation is blocked instead.
            if (currentUrl != null && areEquivalentInternalRoutes(currentUrl, safeFallback)) {
                return NavigationDecision.Block("Tentativa de navegar para a raiz proibida a partir de rota segura")
            }

            if (currentUrl != null && isAuthRoute(currentUrl)) {
                return NavigationDecision.Block("Bloqueado link para a raiz a partir do ecrã de autenticação")
            }

            val now = System.currentTimeMillis()
            // With a 1500 ms window and a limit of 3, the first hit sets the count to 1 and
            // redirects. A second hit within the window raises it to 2 and still redirects, and a
            // third raises it to 3 and is blocked. The start time is not refreshed inside the
            // window, so the window runs from the first hit.
            if (lastForcedRedirectTarget == safeFallback && (now - lastForcedRedirectTimeMs < LOOP_GUARD_WINDOW_MS)) {
                forcedRedirectCountInWindow++
                if (forcedRedirectCountInWindow >= MAX_FORCED_REDIRECTS_IN_WINDOW) {
                    return NavigationDecision.Block("Prevenção de ciclo rápido de redirecionamento")
                }
            } else {
                lastForcedRedirectTarget = safeFallback
                lastForcedRedirectTimeMs = now
                forcedRedirectCountInWindow = 1
            }

            return NavigationDecision.RedirectToSafeRoute(
                safeUrl = safeFallback,
                reason = "Intercetada tentativa de acesso à raiz proibida ($canonicalUrl)"
            )
        }

        // Any permitted internal navigation clears the count but keeps the target and time.
        forcedRedirectCountInWindow = 0

        // Any change from canonicalizing or the localhost rewrite is reported as a redirect to the
        // changed URL rather than as an Allow.
        if (canonicalUrl != target) {
            return NavigationDecision.RedirectToSafeRoute(
                safeUrl = canonicalUrl,
                reason = "Normalização de endereço interno"
            )
        }

        return NavigationDecision.Allow(canonicalUrl)
    }

    /**
     * A null, blank or unparseable URL counts as forbidden, and an external host never does. An
     * internal or host-less URL is forbidden unless its path is in an allowed area. For example,
     * "/user/profile" passes, but "/users" fails because it neither equals "/user" nor starts with
     * "/user/".
     */
    fun isForbiddenRoot(url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        val parsed = parseUriSafely(url.trim()) ?: return true
        val host = parsed.host?.lowercase()?.trim().orEmpty()
        if (host.isNotEmpty() && !AppConfig.isInternalHost(host)) return false

        val path = normalizePath(parsed.path)
        if (FORBIDDEN_ROOT_PATHS.contains(path)) return true

        val allowedAreaPrefixes = listOf(
            "/user", "/public/user", "/zenretor/user", "/zenretor/public/user",
            "/partner", "/public/partner", "/zenretor/partner", "/zenretor/public/partner",
            "/admin", "/public/admin", "/zenretor/admin", "/zenretor/public/admin",
            "/api", "/public/api", "/zenretor/api", "/zenretor/public/api",
            "/assets", "/public/assets", "/zenretor/assets", "/zenretor/public/assets",
            "/css", "/public/css", "/zenretor/css", "/zenretor/public/css",
            "/js", "/public/js", "/zenretor/js", "/zenretor/public/js",
            "/uploads", "/public/uploads", "/zenretor/uploads", "/zenretor/public/uploads"
        )

        return !allowedAreaPrefixes.any { path == it || path.startsWith("$it/") }
    }

    /**
     * Matches any path ending in "/user/auth" after normalization, whatever prefix comes before
     * it.
     */
    fun isAuthRoute(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = parseUriSafely(url.trim()) ?: return false
        val path = normalizePath(parsed.path).removeSuffix("")
        return path.endsWith("/user/auth")
    }

    /**
     * Because the match uses endsWith, it also accepts prefixed forms such as "/public/user" or
     * "/zenretor/user/inicio".
     */
    fun isHomeDashboardRoute(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = parseUriSafely(url.trim()) ?: return false
        val path = normalizePath(parsed.path).removeSuffix("")
        return path.endsWith("/user/inicio") || path.endsWith("/user/index") || path.endsWith("/user")
    }

    /**
     * Compares only logical paths and raw queries, ignoring scheme, host and fragment. For
     * example, "/zenretor/public/user/index" and "/user/inicio" with no query count as equal.
     */
    fun areEquivalentInternalRoutes(urlA: String?, urlB: String?): Boolean {
        if (urlA.isNullOrBlank() || urlB.isNullOrBlank()) return false
        val uriA = parseUriSafely(urlA.trim()) ?: return false
        val uriB = parseUriSafely(urlB.trim()) ?: return false

        val pathA = normalizeLogicalRoutePath(uriA.path)
        val pathB = normalizeLogicalRoutePath(uriB.path)
        val queryA = uriA.rawQuery.orEmpty()
        val queryB = uriB.rawQuery.orEmpty()

        return pathA == pathB && queryA == queryB
    }

    /**
     * Returns a negative step count for going back, or null when currentIndex is out of range, is
     * 0, points to an auth route, or no earlier entry qualifies. Earlier entries are skipped if
     * they are forbidden roots or equivalent to the current page. Auth pages are also skipped when
     * the user is signed in or currently on home.
     */
    fun findSafeBackSteps(historyUrls: List<String>, currentIndex: Int, isUserAuthenticated: Boolean = false): Int? {
        if (historyUrls.isEmpty() || currentIndex <= 0 || currentIndex >= historyUrls.size) return null
        val currentUrl = historyUrls[currentIndex]
        if (isAuthRoute(currentUrl)) return null

        val isCurrentHome = isHomeDashboardRoute(currentUrl)

        for (i in (currentIndex - 1) downTo 0) {
            val candidateUrl = historyUrls[i]
            if (isForbiddenRoot(candidateUrl)) continue
            if (areEquivalentInternalRoutes(currentUrl, candidateUrl)) continue
            if ((isUserAuthenticated || isCurrentHome) && isAuthRoute(candidateUrl)) continue

            // For example, with currentIndex 4 and index 2 as the first acceptable entry, this
            // returns -2.
            return i - currentIndex
        }
        return null
    }

    /**
     * Defaults to a signed-in user, unlike evaluateNavigation. Blank links go straight to the
     * fallback page.
     */
    fun sanitizeNotificationTargetUrl(
        rawLink: String?,
        isUserAuthenticated: Boolean = true,
        environmentMode: AppConfig.EnvironmentMode = AppConfig.activeEnvironment
    ): String {
        val base = AppConfig.getActiveBaseUrl(environmentMode)
        if (rawLink.isNullOrBlank()) {
            return if (isUserAuthenticated) AppConfig.getAuthenticatedHomeUrl(environmentMode) else AppConfig.getInitialAuthUrl(environmentMode)
        }

        var targetUrl = rawLink.trim()
        if (!targetUrl.startsWith("http://", true) && !targetUrl.startsWith("https://", true)) {
            // "/zenretor" becomes base + "/", and "/zenretor/x" becomes base + "/x". Any other
            // leading slash is appended to base unchanged.
            if (targetUrl.equals("/zenretor", true) || targetUrl.startsWith("/zenretor/", true)) {
                val pathAfterBase = targetUrl.substring("/zenretor".length).ifEmpty { "/" }
                targetUrl = base + pathAfterBase
            } else if (targetUrl.startsWith("/")) {
                targetUrl = base + targetUrl
            } else if (targetUrl.startsWith("user/", true)) {
                targetUrl = base + "/" + targetUrl
            } else {
                val cleanPath = targetUrl.trimStart(*charArrayOf())
                if (cleanPath.isNotEmpty()) {
                    // A bare word such as "promo" becomes base + "/user/promo". A word naming a
                    // forbidden root, such as "login", becomes base + "/".
                    val extractedPath = "/" + cleanPath.lowercase()
                    if (!FORBIDDEN_ROOT_PATHS.contains(extractedPath)) {
                        targetUrl = base + "/user/" + cleanPath
                    } else {
                        targetUrl = base + "/"
                    }
                } else {
                    targetUrl = base + "/"
                }
            }
        }

        val decision = evaluateNavigation(targetUrl, null, isUserAuthenticated, environmentMode)
        // Block and OpenExternal both fall back to the home or auth page, so this method always
        // returns a URL inside the app.
        return when (decision) {
            is NavigationDecision.Allow -> decision.url
            is NavigationDecision.RedirectToSafeRoute -> decision.safeUrl
            else -> if (isUserAuthenticated) AppConfig.getAuthenticatedHomeUrl(environmentMode) else AppConfig.getInitialAuthUrl(environmentMode)
        }
    }

    fun getSafeFallbackUrl(isUserAuthenticated: Boolean, environmentMode: AppConfig.EnvironmentMode = AppConfig.activeEnvironment): String {
        return if (isUserAuthenticated) {
            AppConfig.getAuthenticatedHomeUrl(environmentMode)
        } else {
            AppConfig.getInitialAuthUrl(environmentMode)
        }
    }

    /**
     * Collapses repeated slashes, lowercases the path and drops trailing slashes while keeping a
     * lone "/". For example, "//User//Auth/" becomes "/user/auth", and a null or blank path
     * becomes "".
     */
    private fun normalizePath(rawPath: String?): String {
        if (rawPath.isNullOrBlank()) return ""
        var path = rawPath.trim().replace("/+".toRegex(), "/").lowercase()
        if (path.length > 1 && path.endsWith("/")) {
            path = path.trimEnd('/')
        }
        return path
    }

    /**
     * Strips one deployment prefix and maps "/user/index" to "/user/inicio". A bare "/zenretor"
     * keeps its prefix because only "/zenretor/" matches.
     */
    private fun normalizeLogicalRoutePath(rawPath: String?): String {
        var path = normalizePath(rawPath)
        if (path.startsWith("/zenretor/public/")) {
            path = path.removePrefix("/zenretor/public")
        } else if (path.startsWith("/zenretor/")) {
            path = path.removePrefix("/zenretor")
        } else if (path.startsWith("/public/")) {
            path = path.removePrefix("/public")
        }
        path = path.removeSuffix("")
        if (path == "/user/index") {
            path = "/user/inicio"
        }
        return path
    }

    private fun canonicalizeInternalUrl(url: String, parsed: URI, environmentMode: AppConfig.EnvironmentMode): String {
        val host = parsed.host?.lowercase().orEmpty()
        val scheme = parsed.scheme?.lowercase().orEmpty()
        if (host == "" || (host == "app.example" && scheme == "http")) {
            val path = parsed.rawPath ?: ""
            val safePath = if (path.isEmpty()) "/" else path
            val query = parsed.rawQuery?.let { "?$it" } ?: ""
            val fragment = parsed.rawFragment?.let { "#$it" } ?: ""
            return "https://app.example$safePath$query$fragment"
        }
        return AppConfig.rewriteLocalhostIfNeeded(url, environmentMode)
    }

    private fun extractScheme(url: String): String? {
        val colonIndex = url.indexOf(':')
        if (colonIndex <= 0) return null
        val possibleScheme = url.substring(0, colonIndex).lowercase()
        if (possibleScheme.matches("".toRegex())) {
            return possibleScheme
        }
        return null
    }

    /**
     * If the first parse throws, one retry is made with spaces encoded as %20, and null is
     * returned if that also fails.
     */
    private fun parseUriSafely(url: String): URI? {
        return runCatching { URI(url) }.getOrElse {
            runCatching { URI(url.replace(" ", "%20")) }.getOrNull()
        }
    }

    private val EXTERNAL_INTENT_SCHEMES = setOf("", "mailto", "sms", "whatsapp", "intent", "market", "")
}
