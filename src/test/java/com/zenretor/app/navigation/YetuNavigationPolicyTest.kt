/*
 * Pins YetuNavigationPolicy's URL rules against the production base: which paths count as
 * forbidden roots, how a safe back step is chosen from history, how notification targets become
 * internal URLs, and when evaluateNavigation redirects, blocks or allows. The policy keeps a
 * redirect loop guard and reads the global AppConfig environment, so setUp resets both before
 * every test. tearDown drops the dev base URL property that one test sets.
 */
package com.zenretor.app.navigation

import com.zenretor.app.config.AppConfig
import com.zenretor.app.config.AppConfig.EnvironmentMode
import com.zenretor.app.navigation.YetuNavigationPolicy.NavigationDecision
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class YetuNavigationPolicyTest {

    /**
     * setUp selects PRODUCTION, so every URL the policy builds is expected under this base.
     */
    private val base = "https://app.example"

    @Before
    fun setUp() {
        AppConfig.activeEnvironment = EnvironmentMode.PRODUCTION
        YetuNavigationPolicy.resetLoopGuard()
    }

    @After
    fun tearDown() {
        System.clearProperty("zenretor.devBaseUrl")
    }

    @Test
    fun forbiddenRootsAreCaughtWithTrailingOrRepeatedSlashesAndOnlyKnownAreasPass() {
        // Empty, slash-only, index, login, bare project folders and unknown pages are all roots,
        // even with doubled or trailing slashes.
        for (path in listOf("", "/", "//", "/index.php", "/login/", "/zenretor//public/", "/outra-pagina")) {
            assertTrue(path, YetuNavigationPolicy.isForbiddenRoot("$base$path"))
        }
        // Known user areas and asset folders pass, also with doubled slashes, and a URL on another
        // host is not a root.
        for (path in listOf("/user/bilhetes", "/user//bilhetes/", "/js/app.js", "/public/js/app.js", "/uploads/a.png")) {
            assertFalse(path, YetuNavigationPolicy.isForbiddenRoot("$base$path"))
        }
        assertFalse(YetuNavigationPolicy.isForbiddenRoot("https://example.org/"))
        assertTrue(YetuNavigationPolicy.isAuthRoute("$base/user/auth/"))
        assertTrue(YetuNavigationPolicy.isHomeDashboardRoute("$base//user/inicio/"))
        // The /zenretor/public prefix and the index alias both reach the same dashboard route as
        // /user/inicio.
        assertTrue(YetuNavigationPolicy.areEquivalentInternalRoutes("$base/zenretor/public/user/index", "$base/user/inicio"))
    }

    @Test
    fun safeBackStepsSkipRootsTheSamePageAndWithASessionTheAuthPage() {
        val history = listOf("$base/user/auth", "$base/user/bilhetes", "$base/", "$base/user/bilhetes/")
        // From index 3, index 2 is a root and index 1 is the same page apart from its trailing
        // slash, so both are skipped and the step is -3, to auth. A signed-in user skips auth too,
        // which leaves null.
        assertEquals(-3, YetuNavigationPolicy.findSafeBackSteps(history, 3))
        assertNull(YetuNavigationPolicy.findSafeBackSteps(history, 3, isUserAuthenticated = true))
        assertEquals(-1, YetuNavigationPolicy.findSafeBackSteps(history, 1))
        // Starting on the auth page gives null even though index 0 is an ordinary page.
        assertNull(YetuNavigationPolicy.findSafeBackSteps(listOf("$base/user/bilhetes", "$base/user/auth"), 1))
    }

    @Test
    fun notificationTargetsBecomeInternalUrlsOrTheSafeFallback() {
        // Bare names and /zenretor-prefixed paths map onto /user/ routes. Login, blank and foreign
        // targets fall back to /user/inicio, or to /user/auth when signed out. An http URL on the
        // app host keeps its path under the https base.
        assertEquals("$base/user/bilhetes", YetuNavigationPolicy.sanitizeNotificationTargetUrl("/zenretor/user/bilhetes"))
        assertEquals("$base/user/encomendas", YetuNavigationPolicy.sanitizeNotificationTargetUrl("encomendas"))
        assertEquals("$base/user/inicio", YetuNavigationPolicy.sanitizeNotificationTargetUrl("login"))
        assertEquals("$base/user/auth", YetuNavigationPolicy.sanitizeNotificationTargetUrl("login", isUserAuthenticated = false))
        assertEquals("$base/user/inicio", YetuNavigationPolicy.sanitizeNotificationTargetUrl("https://example.org/phish"))
        assertEquals("$base/user/auth", YetuNavigationPolicy.sanitizeNotificationTargetUrl(" ", isUserAuthenticated = false))
        assertEquals("$base/user/perfil", YetuNavigationPolicy.sanitizeNotificationTargetUrl("http://app.example/user/perfil"))
    }

    @Test
    fun repeatedRedirectsToTheSameRouteAreStoppedByTheLoopGuard() {
        // The same redirect is allowed twice and the third is blocked, which is why setUp resets
        // the guard.
        val decisions = (1..3).map { YetuNavigationPolicy.evaluateNavigation("$base/", "$base/user/bilhetes") }
        assertTrue(decisions[0] is NavigationDecision.RedirectToSafeRoute)
        assertTrue(decisions[1] is NavigationDecision.RedirectToSafeRoute)
        assertTrue(decisions[2] is NavigationDecision.Block)
        assertTrue(YetuNavigationPolicy.evaluateNavigation("$base/", "$base/user/auth") is NavigationDecision.Block)
        assertTrue(YetuNavigationPolicy.evaluateNavigation("data:text/html,x") is NavigationDecision.Block)
        assertTrue(YetuNavigationPolicy.evaluateNavigation("https://accounts.google.com/o/oauth2") is NavigationDecision.Allow)
    }

    @Test
    fun devEnvironmentFollowsTheSettingAndRewritesLocalhost() {
        // EMULATOR takes its base from the property, dropping the trailing slash, and rewrites
        // localhost to that host while keeping the port. PRODUCTION leaves loopback URLs alone,
        // and host checks ignore case.
        System.setProperty("zenretor.devBaseUrl", "http://devhost.test/")
        assertEquals("http://devhost.test/user/auth", AppConfig.getInitialAuthUrl(EnvironmentMode.EMULATOR))
        assertEquals("http://devhost.test/user/api/notifications.php", AppConfig.getUserApiUrl("notifications.php", EnvironmentMode.EMULATOR))
        assertEquals("http://devhost.test:8080/user/x", AppConfig.rewriteLocalhostIfNeeded("http://localhost:8080/user/x", EnvironmentMode.EMULATOR))
        assertEquals("http://127.0.0.1/x", AppConfig.rewriteLocalhostIfNeeded("http://127.0.0.1/x", EnvironmentMode.PRODUCTION))
        assertTrue(AppConfig.isInternalHost("devhost.test"))
        assertTrue(AppConfig.isInternalHost("LOCALHOST"))
        assertFalse(AppConfig.isInternalHost("example.org"))
        assertEquals(
            "http://devhost.test/user/bilhetes",
            YetuNavigationPolicy.sanitizeNotificationTargetUrl("http://localhost/user/bilhetes", environmentMode = EnvironmentMode.EMULATOR)
        )
    }
}
