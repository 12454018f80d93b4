/*
 * Robolectric tests that run DiscoveryService against shadowed Bluetooth, notification and looper
 * objects. They check its visible effects: the advertised payload, the CSV log rows, the
 * foreground notification text and DiscoveryState. Each test saves settings, starts the service,
 * feeds scan results through the registered callback and advances the main looper's clock to reach
 * timed work such as rotation, peer expiry and battery rows. DiscoveryState is a shared singleton,
 * so it is reset before every test.
 */
package gr.dralemex.spike

import android.app.Notification
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import gr.dralemex.card.DiscoveryCard
import gr.dralemex.card.Eid
import gr.dralemex.card.EphemeralKeyPair
import gr.dralemex.card.EventTag
import gr.dralemex.card.ProximityBucket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Duration

/** The service's jobs on Robolectric's Bluetooth; the app's package is instrumented so its clock is the looper's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["gr.dralemex"])
class DiscoveryServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val state get() = DiscoveryState.state.value

    @Before
    fun reset() = DiscoveryState.update { UiState() }

    /**
     * Advancing the main looper runs every task due within that span, which is how the service's
     * delayed jobs are driven in these tests.
     */
    private fun idle(d: Duration = Duration.ofMillis(100)) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Settings are saved before the service is built, so the run uses them. extended sets what the
     * shadow adapter reports for extended advertising, and a short idle after startCommand lets
     * start-up work posted to the looper finish.
     */
    private fun start(settings: SpikeSettings = SpikeSettings(), extended: Boolean = true): ServiceController<DiscoveryService> {
        SettingsStore(app).save(settings)
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(extended)
        return Robolectric.buildService(DiscoveryService::class.java).create().startCommand(0, 1).also { idle() }
    }

    /** The CSV's rows as (event, eid, rssi, detail). */
    private fun log() = File(state.logFile!!).readLines().drop(1).map { it.split(',').drop(3) }

    /**
     * Event names only, in file order; log has already dropped the header line.
     */
    private fun events() = log().map { it[0] }

    /**
     * Decodes the service data last handed to the shadow advertiser under SERVICE_UUID, that is,
     * the card currently being advertised.
     */
    private fun advertised() =
        DiscoveryCard.decode(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceData[SERVICE_UUID]!!)

    /**
     * Tagged for epoch 0 when a code is given; the event test expects the service to recognise
     * such a card.
     */
    private fun card(code: String? = null, tagline: String = "peer"): DiscoveryCard {
        val keys = EphemeralKeyPair.generate(0, SecureRandom())
        val tag = code?.let { EventTag.compute(EventTag.secretFromCode(it), EventTag.epochOf(0), keys.publicKey) }
        return DiscoveryCard(0, keys.publicKey, 1, tag, tagline)
    }

    /** Hands the scanner a result whose record carries [payload] as service data, as a phone sends it. */
    private fun hear(payload: ByteArray, rssi: Int) {
        // Builds one raw advertising structure: a length byte, AD type 0x21 (service data with a
        // 128-bit UUID), the UUID in little-endian order with the low 64 bits first, then the
        // card. The length counts the type byte and the 16 UUID bytes, so a 49-byte card gives 17
        // + 49 = 66.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.uuid.leastSignificantBits).putLong(SERVICE_UUID.uuid.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf((17 + payload.size).toByte(), 0x21) + uuid + payload)
        @Suppress("DEPRECATION")
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0)
        // single() fails the test unless the service has exactly one scan callback registered, and
        // the result is delivered by a direct call.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    /**
     * Reads the notification with id 1, which the tests expect to carry the peer count.
     */
    private fun notificationText() =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1)
            .extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun startGoesForegroundLogsCapabilitiesAndPublishesRunning() {
        shadowOf(adapter).setEnabled(true)
        val service = start().get()
        // Even with no peers heard yet, the foreground notification already reports zero people.
        assertEquals("0 people nearby", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val runStart = log().first()
        assertEquals("run_start", runStart[0])
        // The first row is run_start, and its detail records the extended-advertising capability
        // that start configured.
        assertTrue(runStart[3], runStart[3].contains("ext_adv=true;max_adv_len="))
        assertTrue(state.running)
        assertTrue(File(state.logFile!!).isFile)
    }

    @Test
    fun advertisesMyCardAndRotatesIt() {
        shadowOf(adapter).setEnabled(true)
        start(SpikeSettings(tagline = "hello", rotationMinutes = 1))
        assertTrue("adv_started" in events())
        val first = advertised()
        assertEquals(Eid.hex(first.eid), state.myEidHex)
        assertEquals("hello", state.myCard!!.tagline)
        // A one-minute rotation is expected between 54 s and 66.2 s on the looper clock, a window
        // around 60 s.
        assertTrue(state.nextRotationAt in 54_000L..66_200L)

        // 67 s passes the latest allowed rotation time, so a new EID must be both published in
        // state and advertised.
        idle(Duration.ofSeconds(67))
        assertNotEquals(Eid.hex(first.eid), state.myEidHex)
        assertEquals(Eid.hex(advertised().eid), state.myEidHex)
    }

    @Test
    fun scanListsOtherCardsSkipsMyEchoAndLogsBadCards() {
        shadowOf(adapter).setEnabled(true)
        start()
        val near = card(tagline = "near")
        // near is heard twice, the own card once and a 3-byte payload too short for decode once.
        // Only near becomes a peer, with two sightings and a single first_heard row. The echo adds
        // nothing and the garbage adds one bad_card row.
        hear(near.encode(), -50)
        hear(near.encode(), -52)
        hear(advertised().encode(), -30)
        hear(byteArrayOf(9, 9, 9), -60)
        idle(Duration.ofSeconds(2))

        val peer = state.peers.single()
        assertEquals(Eid.hex(near.eid), peer.eidHex)
        // Readings of -50 then -52 average to -50.6, above -60, hence IMMEDIATE.
        assertEquals(ProximityBucket.IMMEDIATE, peer.bucket)
        assertEquals(2, peer.sightings)
        assertEquals(listOf("first_heard", "bad_card"), events().filter { it == "first_heard" || it == "bad_card" })
    }

    @Test
    fun peersAreSortedAndDroppedAfterTwoMinutesUnheard() {
        shadowOf(adapter).setEnabled(true)
        start()
        val far = card(tagline = "far")
        val near = card(tagline = "near")
        hear(far.encode(), -90)
        hear(near.encode(), -45)
        idle(Duration.ofSeconds(2))
        // The stronger signal is listed first.
        assertEquals(listOf("near", "far"), state.peers.map { it.card.tagline })
        assertEquals("2 people nearby", notificationText())

        // far is last heard at the start and near again after about 62 s. By the end far has been
        // silent for about 126 s and near for about 64 s, so only far is dropped and logged as
        // lost.
        idle(Duration.ofSeconds(60))
        hear(near.encode(), -45)
        idle(Duration.ofSeconds(64))
        assertEquals(listOf("near"), state.peers.map { it.card.tagline })
        assertEquals(Eid.hex(far.eid), log().single { it[0] == "lost" }[1])
        // The count text switches to the singular for one peer.
        assertEquals("1 person nearby", notificationText())
    }

    @Test
    fun eventCodeTagsMyCardAndMarksPeersAtMyEvent() {
        shadowOf(adapter).setEnabled(true)
        start(SpikeSettings(eventCode = "party"))
        val mine = advertised()
        // With an event code set, the own card carries a tag and relayHint 4.
        assertEquals(4, mine.relayHint)
        assertTrue(EventTag.matches(EventTag.secretFromCode("party"), mine, 0))
        hear(card("party", "same").encode(), -50)
        hear(card("other", "other").encode(), -50)
        hear(card(null, "none").encode(), -50)
        idle(Duration.ofSeconds(2))
        // All three cards are listed, but only the one tagged with the same code is marked as at
        // my event.
        assertEquals(setOf("same"), state.peers.filter { it.atMyEvent }.map { it.card.tagline }.toSet())
        assertEquals(3, state.peers.size)
    }

    @Test
    fun autoScanModeFollowsTheScreen() {
        shadowOf(adapter).setEnabled(true)
        start()
        // single() also checks that each switch of mode leaves exactly one scan running.
        fun mode() = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanSettings()!!.scanMode
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // Under default settings, the screen being off selects LOW_POWER and the screen being on
        // selects BALANCED.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, mode())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, mode())
    }

    @Test
    fun logsBatteryEveryMinute() {
        shadowOf(adapter).setEnabled(true)
        start()
        idle(Duration.ofSeconds(185))
        // Four battery rows in a little over 185 s is consistent with one row at start and one at
        // each of 60, 120 and 180 s.
        assertEquals(4, events().count { it == "battery" })
    }

    @Test
    fun stopEndsAdvertisingAndScanning() {
        shadowOf(adapter).setEnabled(true)
        val controller = start()
        // One advertising set is held while running. Destroying the service must release it and
        // unregister the scan callback, and run_stop must be the last row.
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        controller.destroy()
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals("run_stop", events().last())
        assertTrue(!state.running && !state.advertising)
    }

    @Test
    fun errorsAreLoggedAndShown() {
        shadowOf(adapter).setEnabled(false)
        start()
        // With the adapter off, the error is reported both in state and as an error row.
        assertEquals("Bluetooth is off or unavailable", state.lastError)
        assertTrue("error" in events())

        shadowOf(adapter).setEnabled(true)
        // Without extended advertising the service still scans but never starts advertising, and
        // it states the reason.
        start(extended = false)
        assertTrue(state.lastError!!.contains("extended advertising"))
        assertTrue("scan_started" in events() && "adv_started" !in events())

        // With a one-minute rotation, switching Bluetooth off and making BLE scanning unavailable
        // before 67 s means the rotation finds no advertiser and logs adv_failed.
        start(SpikeSettings(rotationMinutes = 1))
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        idle(Duration.ofSeconds(67))
        assertEquals("Advertising failed: no_advertiser(bluetooth_off?)", state.lastError)
        assertTrue("adv_failed" in events())
    }
}
