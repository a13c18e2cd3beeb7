/*
 * Exercises Initializer.fetchInit against an InitServerStandIn holding one ad unit, du1, with
 * weight 0.5, and keeps each cache in Robolectric's shared preferences. The cases are success, a
 * plain failure with cached data, a 409 with cached data, two failures with an empty cache, and an
 * unset init URL.
 */
package droom.daro.mediation.sdk.resolve

import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.cache.saveInitData
import droom.daro.stubs.InitServerStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializerTest {
    private val standIn = InitServerStandIn(listOf(InitServerStandIn.AdUnit("du1", "unit", null, "secret")), 0.5f)
    private val app = RuntimeEnvironment.getApplication()
    private val request = InitRequest("ab12cd34-5678-4abc-8def-0123456789ab", app.packageName)
    private val fetched = InitResult(true, 200, listOf("du1"))

    @get:Rule
    val initServer = InitServerRule(standIn)

    /**
     * Seeds an entry keyed old, so the cache has data; old vanishing later shows that a save
     * replaced the whole map.
     */
    private fun cacheWithOldData() = KeyCache(app).also {
        saveInitData(it, InitResponseDto(listOf(InitResponseDto.Entry("old")), 0.1f))
    }

    @Test
    fun successSavesTheKeysForTheNextLaunch() = runBlocking {
        assertEquals(fetched, Initializer(app, KeyCache(app)).fetchInit(request))
        // A fresh KeyCache reads the preferences again, as the next launch would.
        val nextLaunch = KeyCache(app)
        assertEquals(0.5f, nextLaunch.weight)
        assertEquals("unit", nextLaunch.getEntry("du1")?.adUnitId)
    }

    @Test
    fun failureWithCacheReturnsAtOnceAndRefreshesInTheBackground() = runBlocking {
        val cache = cacheWithOldData()
        standIn.failNext(1, 500)
        // The 500 comes back at once. The loop below polls every 20 ms for up to 5 s until du1
        // arrives from a later successful call, and withTimeout fails the test otherwise.
        assertEquals(InitResult(false, 500, emptyList()), Initializer(app, cache).fetchInit(request))
        withTimeout(5_000) { while (cache.getEntry("du1") == null) delay(20) }
        assertNull(cache.getEntry("old"))
    }

    @Test
    fun reprovisionRequiredTakesTheBlockingRetryEvenWithCache() = runBlocking {
        val cache = cacheWithOldData()
        standIn.failNext(1, 409)
        // Despite the cached data, the 409 still ends in success, so fetchInit waited for the
        // retry before returning.
        assertEquals(fetched, Initializer(app, cache).fetchInit(request))
        assertNull(cache.getEntry("old"))
    }

    @Test
    fun failedBlockingRetryMarksTheCacheInitFailed() = runBlocking {
        val cache = KeyCache(app)
        standIn.failNext(2, 503)
        // Two queued failures are enough to fail the call, so it made at most two requests;
        // nothing was saved, so hasData stays false.
        assertEquals(InitResult(false, 503, emptyList()), Initializer(app, cache).fetchInit(request))
        assertTrue(cache.initFailed)
        assertFalse(cache.hasData)

        System.clearProperty("daro.init.url")
        // -1 is what InitApi.toError gives a failure with no HTTP answer, which is what fetch
        // returns while daro.init.url is unset.
        assertEquals(InitResult(false, -1, emptyList()), Initializer(app, cache).fetchInit(request))
    }
}
