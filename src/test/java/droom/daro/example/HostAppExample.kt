/*
 * Runs as a JUnit test under Robolectric, playing a host app. InitServerRule points the SDK at a
 * server holding two ad units. The test then starts the key system and prints resolved keys, log
 * identities, two format checks and an encoded impression event.
 */
package droom.daro.example

import droom.daro.core.adunit.DaroAdUnit.Format
import droom.daro.core.data.network.model.AdEventDto
import droom.daro.core.data.network.model.EventPayloadDto
import droom.daro.mediation.sdk.resolve.InitServerRule
import droom.daro.mediation.sdk.resolve.KeySystem
import droom.daro.mediation.sdk.resolve.hostApp
import droom.daro.mediation.sdk.resolve.validateFormat
import droom.daro.stubs.InitServerStandIn
import droom.daro.stubs.InitServerStandIn.AdUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's example, a host app under Robolectric. Run it with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    private val unit = "44444444-4444-4444-8444-444444444444"

    @get:Rule
    val initServer = InitServerRule(InitServerStandIn(listOf(AdUnit("du_banner", unit, null, "banner-key"), AdUnit(unit, unit, "du_banner", null))))

    @Test
    fun run() = runBlocking {
        val keys = KeySystem.start(hostApp("ab12cd34-5678-4abc-8def-0123456789ab"))
        // resolveKeyAwait waits on the init call; du_unknown has no entry, and KeyResolverTest
        // expects null for such a key.
        for (key in listOf("du_banner", unit, "du_unknown")) {
            println("$key -> ${keys.resolveKeyAwait(key)}, ${keys.resolveIdentity(key)}")
        }
        println("banner served as banner: ${validateFormat(Format.BANNER, "banner")}")
        // A known format that differs from the ad unit's gives an error, whereas the matching
        // banner gives null.
        println("banner served as rewarded: ${validateFormat(Format.BANNER, "rewarded")}")
        val impression = EventPayloadDto.ImpressionEvent(unit, "banner", "network", "daro", "du_banner")
        println(Json.encodeToString(AdEventDto(1_700_000_000_000, "event-1", "ad_impression", impression, "session-1")))
    }
}
