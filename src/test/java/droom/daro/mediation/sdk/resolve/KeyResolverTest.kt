/*
 * Starts the key system against an InitServerStandIn whose three ad units cover the resolution
 * paths. hostApp sets the app key the SDK reads, and InitServerRule wires the server URL in around
 * each test. The tests check resolution, log identities, key validity, and the recovery errors
 * after the app key changes.
 */
package droom.daro.mediation.sdk.resolve

import android.app.Application
import android.os.Bundle
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.model.ResolvedKey
import droom.daro.stubs.InitServerStandIn
import droom.daro.stubs.InitServerStandIn.AdUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val APP_KEY = "ab12cd34-5678-4abc-8def-0123456789ab"
private const val UNIT = "11111111-1111-4111-8111-111111111111"
private const val OWN_KEY_UNIT = "22222222-2222-4222-8222-222222222222"
/**
 * BUNDLED_UNIT has no server entry, so its identity and key can only come through the bundled
 * mapping, as the identity test's name says.
 */
private const val BUNDLED_UNIT = "33333333-3333-4333-8333-333333333333"

/** Plays the host app: the Robolectric application with the given DARO_APP_KEY meta-data. */
fun hostApp(appKey: String): Application = RuntimeEnvironment.getApplication().also { app ->
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
        Bundle().apply { putString("DARO_APP_KEY", appKey) }
}

/** Points daro.init.url at the init-server stand-in during a test. */
class InitServerRule(private val standIn: InitServerStandIn) : ExternalResource() {
    /**
     * Runs before each test body, and therefore before KeySystem.start, so the first fetch sees
     * the server URL.
     */
    override fun before() {
        System.setProperty("daro.init.url", standIn.url)
    }

    /**
     * Clearing the property keeps a later test from reaching this shut-down server.
     */
    override fun after() {
        standIn.server.shutdown()
        System.clearProperty("daro.init.url")
    }
}

@RunWith(RobolectricTestRunner::class)
class KeyResolverTest {
    /**
     * du_main carries its own encrypted key, UNIT only maps to du_main, and OWN_KEY_UNIT has both.
     */
    private val standIn = InitServerStandIn(
        listOf(
            AdUnit("du_main", UNIT, null, "main-secret"),
            AdUnit(UNIT, UNIT, "du_main", null),
            AdUnit(OWN_KEY_UNIT, OWN_KEY_UNIT, "du_main", "own-secret"),
        ),
    )

    @get:Rule
    val initServer = InitServerRule(standIn)

    /** Starts the key system and waits for its init API call. */
    private fun startedKeys(): KeySource = KeySystem.start(hostApp(APP_KEY)).also {
        // Blocking on one awaited resolve lets the synchronous tests read a filled cache.
        runBlocking { it.resolveKeyAwait("du_main") }
    }

    @Test
    fun startResolvesKeysOnceTheInitApiAnswers() = runBlocking {
        val keys = KeySystem.start(hostApp(APP_KEY))
        assertEquals(ResolvedKey("main-secret"), keys.resolveKeyAwait("du_main"))
        assertEquals(ResolvedKey("main-secret"), keys.resolveKeyAwait(UNIT))
        assertNull(keys.resolveKeyAwait("du_unknown"))
        // The expected weight of 1 is InitServerStandIn's default, since this server is built
        // without one.
        assertEquals(1f, keys.cacheWeight)
    }

    @Test
    fun identityComesFromTheKeyTheCacheOrTheBundle() {
        val keys = startedKeys()
        assertEquals(AdUnitLogIdentity(UNIT, "du_main"), keys.resolveIdentity("du_main"))
        assertEquals(AdUnitLogIdentity(UNIT, "du_main"), keys.resolveIdentity(UNIT))
        assertEquals(AdUnitLogIdentity(BUNDLED_UNIT, "du_main"), keys.resolveIdentity(BUNDLED_UNIT))
        // A key the server never delivered is expected to get an identity of two nulls.
        assertEquals(AdUnitLogIdentity(null, null), keys.resolveIdentity("1-2-3-4-5"))
    }

    @Test
    fun encryptedKeyWinsThenTheLegacyMapping() {
        val keys = startedKeys()
        // OWN_KEY_UNIT's own encrypted key wins over its mapping to du_main.
        assertEquals(ResolvedKey("own-secret"), keys.resolveKey(OWN_KEY_UNIT))
        assertEquals(ResolvedKey("main-secret"), keys.resolveKey(UNIT))
        assertEquals(ResolvedKey("main-secret"), keys.resolveWithEntry(BUNDLED_UNIT, null))
        assertNull(keys.resolveKey("du_unknown"))
        assertTrue(keys.hasValidKey(UNIT, keys.lookupCache(UNIT)))
        // du_main resolves to main-secret, yet it is expected to have no valid key, so hasValidKey
        // is a different test from resolveKey.
        assertFalse(keys.hasValidKey("du_main", keys.lookupCache("du_main")))
    }

    @Test
    fun recoveryTellsAnUndecryptableKeyFromAMissingMapping() = runBlocking {
        startedKeys()
        // The next launch has another app key: the cached keys no longer decrypt.
        val app = hostApp("ab12cd34-0000-4000-8000-000000000000")
        // Both KeyCache instances read the preferences that the first launch filled, so they hold
        // values encrypted under the first app key.
        val keys = KeyResolverFactory.create(app, KeyCache(app), Initializer(app, KeyCache(app)))
        fun failure(key: String, sawReprovision: Boolean) = assertThrows(KeyResolutionException::class.java) {
            runBlocking { keys.resolveWithRecovery(key, sawReprovision) }
        }.message
        val undecryptable = "Key decryption failed after cache, bundle and init recovery"
        // UNIT has a mapping, so decryption is what fails. For du_unknown, sawReprovisionRequired
        // alone switches the message from the missing mapping to the failed decryption.
        assertEquals(undecryptable, failure(UNIT, false))
        assertEquals(undecryptable, failure("du_unknown", true))
        assertEquals("Bundled key mapping missing after cache and init recovery", failure("du_unknown", false))
        // The awaiting form returns null for the same key instead of throwing.
        assertNull(keys.resolveKeyAwait(UNIT))
    }
}
