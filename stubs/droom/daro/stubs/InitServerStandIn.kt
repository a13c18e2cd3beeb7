/*
 * Stand-in for the init server, the ad service's backend, which is not rebuilt: answers POST init
 * with its ad units, encrypted with the requesting app key, or with a status it is told to give.
 */
package droom.daro.stubs

import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.mediation.sdk.resolve.InitRequest
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class InitServerStandIn(private val adUnits: List<AdUnit>, private val weight: Float = 1f) : Dispatcher() {
    /** One key the server delivers; value is the plain key, sent encrypted. */
    data class AdUnit(val key: String, val adUnitId: String?, val strategyKey: String?, val value: String?)

    private val failures = ConcurrentLinkedQueue<Int>()
    val server = MockWebServer().also { it.dispatcher = this }

    /** The base URL for daro.init.url. */
    val url: String
        get() = server.url("/").toString()

    fun failNext(requests: Int, status: Int) = repeat(requests) { failures.add(status) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/init") return MockResponse().setResponseCode(404)
        failures.poll()?.let { return MockResponse().setResponseCode(it) }
        val appKey = Json.decodeFromString<InitRequest>(request.body.readUtf8()).appKey
        val entries = adUnits.map {
            InitResponseDto.Entry(it.key, it.adUnitId, it.strategyKey, it.value?.let { value -> encrypt(appKey, value) })
        }
        return MockResponse().setBody(Json.encodeToString(InitResponseDto(entries, weight)))
    }

    // The AES key is a UUID app key's 16 bytes, or any other app key's UTF-8 bytes.
    private fun encrypt(appKey: String, value: String): String {
        val key = runCatching {
            UUID.fromString(appKey).let {
                ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
            }
        }.getOrElse { appKey.toByteArray() }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
    }
}
