/*
 * Runs a foreground service that advertises this device's encoded discovery card over BLE, scans
 * for other cards, tracks the peers it hears and logs every event to a run log. onStartCommand
 * loads settings, opens the logger, registers a screen on/off receiver, builds the scanner and
 * broadcaster, then starts card rotation, scanning and two self-repeating tasks. All scheduled
 * work goes through one main-looper Handler, which onDestroy clears in a single call. Scan results
 * feed the peers map. The tick task expires stale peers and publishes a sorted list to
 * DiscoveryState and the notification.
 */
package gr.dralemex.spike

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import gr.dralemex.card.CardFormatException
import gr.dralemex.card.DiscoveryCard
import gr.dralemex.card.Eid
import gr.dralemex.card.EphemeralKeyPair
import gr.dralemex.card.EventTag
import gr.dralemex.card.ProximityEstimator
import java.security.SecureRandom
import kotlin.math.roundToLong

/**
 * The whole BLE flywheel in one foreground service: advertise my card, scan
 * for others, log everything, show who's nearby. Runs until explicitly
 * stopped.
 *
 * A new ephemeral keypair and a new EID every [SpikeSettings.rotationMinutes],
 * jittered.
 */
class DiscoveryService : Service() {

	/**
	 * Every posted task goes through this handler, so removeCallbacksAndMessages(null) in
	 * onDestroy cancels rotation, tick and battery sampling together.
	 */
	private val main = Handler(Looper.getMainLooper())
	private val random = SecureRandom()

	/**
	 * Both lateinit fields are assigned in onStartCommand; onDestroy touches them only when
	 * running is true.
	 */
	private lateinit var settings: SpikeSettings
	private lateinit var logger: RunLogger
	private var broadcaster: BleBroadcaster? = null
	private var scanner: BleScanner? = null
	private var keyPair: EphemeralKeyPair? = null
	private var eventSecret: ByteArray? = null

	/**
	 * The seed is redrawn only when the epoch-day number changes; -1 forces a draw on the first
	 * rotation.
	 */
	private var avatarSeed = 0
	private var avatarDay = -1L
	/**
	 * Keyed by the peer's EID in hex, so a peer whose EID rotates shows up as a new entry and the
	 * old one later expires.
	 */
	private val peers = HashMap<String, PeerTrack>()
	private var screenOn = true
	/**
	 * Set on the first start command so later start commands are ignored and onDestroy knows
	 * whether there is anything to tear down.
	 */
	private var running = false

	// --- scheduled work ---

	private val rotateTask = Runnable { rotateCard() }

	/**
	 * Reschedules itself after each run, giving a fixed 2 s cadence until the handler is cleared.
	 */
	private val tickTask: Runnable = object : Runnable {
		override fun run() {
			pruneAndPublish()
			main.postDelayed(this, TICK_MS)
		}
	}

	private val batteryTask: Runnable = object : Runnable {
		override fun run() {
			logBattery()
			main.postDelayed(this, BATTERY_SAMPLE_MS)
		}
	}

	// --- screen on/off ---

	private val screenReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// Any action other than SCREEN_ON counts as screen off, matching the two actions
			// registered.
			screenOn = intent.action == Intent.ACTION_SCREEN_ON
			logger.log(if (screenOn) "screen_on" else "screen_off")
			// Only AUTO depends on screen state, so only that mode restarts the scan with a
			// re-resolved mode.
			if (settings.scanMode == ScanModeSetting.AUTO) startScan()
		}
	}

	// --- lifecycle ---

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// A repeated start while running does no setup again, so no second receiver, scanner or
		// task chain is created.
		if (running) return START_STICKY
		running = true

		// Called before any other setup so the service enters the foreground promptly after
		// startForegroundService; the initial text reads "0 people nearby".
		startForeground(NOTIFICATION_ID, buildNotification(0), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

		val store = SettingsStore(this)
		settings = store.load()
		// Falls back to internal storage when the external files directory is unavailable.
		logger = RunLogger(getExternalFilesDir("logs") ?: filesDir, store.deviceId, settings.runLabel)
		// An empty event code means "no event set up", not "event whose key is empty".
		eventSecret = settings.eventCode.ifBlank { null }?.let(EventTag::secretFromCode)

		val adapter = getSystemService(BluetoothManager::class.java)?.adapter
		val caps = BleCapabilities.of(adapter)
		logger.log(
			"run_start",
			detail = "model=${Build.MANUFACTURER} ${Build.MODEL};android=${Build.VERSION.RELEASE};" +
				"sdk=${Build.VERSION.SDK_INT};${caps.summary()};adv_interval=${settings.advInterval.name};" +
				"scan=${settings.scanMode.name};rotation_min=${settings.rotationMinutes};" +
				"event=${eventSecret != null};restarted=${intent == null}",
		)

		// Replaces the whole UI state, so fields from an earlier run (peers, card, error) are
		// reset.
		DiscoveryState.update { UiState(running = true, logFile = logger.file.path) }

		// The service stays running with a null scanner and broadcaster, so the stop calls in
		// onDestroy do nothing and only the log and state updates happen.
		if (adapter == null || !caps.enabled) {
			fail("Bluetooth is off or unavailable")
			return START_STICKY
		}

		// The receiver reports only changes, so the current state is read once here.
		screenOn = getSystemService(PowerManager::class.java).isInteractive
		logger.log(if (screenOn) "screen_on" else "screen_off")
		ContextCompat.registerReceiver(
			this,
			screenReceiver,
			IntentFilter().apply {
				addAction(Intent.ACTION_SCREEN_ON)
				addAction(Intent.ACTION_SCREEN_OFF)
			},
			ContextCompat.RECEIVER_NOT_EXPORTED,
		)

		scanner = BleScanner(adapter, SERVICE_UUID, this::onPayload) { event, detail ->
			logger.log(event, detail = detail)
		}
		broadcaster = BleBroadcaster(adapter) { event, eid, detail ->
			logger.log(event, eid, detail = detail)
			// advertising becomes true only on "adv_started" and false on any other broadcaster
			// event; lastError changes only on "adv_failed".
			DiscoveryState.update {
				it.copy(
					advertising = event == "adv_started",
					lastError = if (event == "adv_failed") "Advertising failed: $detail" else it.lastError,
				)
			}
		}

		// Without extended advertising no card is ever advertised or rotated, but scanning and the
		// periodic tasks still start.
		if (!caps.extendedAdvertising) {
			fail("This phone does not support BLE extended advertising, so it cannot be discovered")
		} else {
			rotateCard()
		}
		startScan()
		main.post(tickTask)
		main.post(batteryTask)
		return START_STICKY
	}

	override fun onDestroy() {
		if (running) {
			main.removeCallbacksAndMessages(null)
			broadcaster?.stop()
			scanner?.stop()
			// Wrapped so a receiver that was never registered (Bluetooth-off path) does not throw
			// during teardown.
			runCatching { unregisterReceiver(screenReceiver) }
			keyPair?.destroy()
			logger.log("run_stop", detail = "peers_seen=${peers.size}")
			logger.close()
			DiscoveryState.update { it.copy(running = false, advertising = false) }
		}
		super.onDestroy()
	}

	// --- scan management ---

	private fun startScan() {
		// The configured mode is resolved against the current screen state each time the scan is
		// started.
		scanner?.start(settings.scanMode.resolve(screenOn), settings.unfilteredScan)
	}

	// --- card rotation ---

	private fun rotateCard() {
		val now = System.currentTimeMillis()
		// Integer days since the epoch, so the avatar seed changes at UTC midnight, not 24 h after
		// the first draw.
		val day = now / DAY_MS
		if (day != avatarDay) {
			avatarSeed = random.nextInt()
			avatarDay = day
		}
		// The previous key pair is destroyed before a new one is generated and assigned.
		keyPair?.destroy()
		val fresh = EphemeralKeyPair.generate(now, random)
		keyPair = fresh

		val card = DiscoveryCard(
			relayHint = if (eventSecret != null) 4 else 0,
			public = fresh.publicKey,
			avatarSeed = avatarSeed,
			eventTag = eventSecret?.let { EventTag.compute(it, EventTag.epochOf(now), fresh.publicKey) },
			tagline = DiscoveryCard.clampTagline(settings.tagline),
		)
		val payload = card.encode()
		val eidHex = Eid.hex(fresh.eid)

		broadcaster?.start(SERVICE_UUID, payload, settings.advInterval.value, eidHex)

		val base = settings.rotationMinutes * 60_000L
		// Jitter of ±10%: with 15 rotation minutes, base is 900 000 ms and the delay falls between
		// 810 000 ms and just under 990 000 ms.
		val delay = (base * (0.9 + random.nextDouble() * 0.2)).roundToLong()
		// Clearing first keeps at most one pending rotation.
		main.removeCallbacks(rotateTask)
		main.postDelayed(rotateTask, delay)
		logger.log("rotation", eidHex, detail = "next_in_ms=$delay")

		DiscoveryState.update { it.copy(myCard = card, myEidHex = eidHex, nextRotationAt = now + delay) }
	}

	// --- scan results ---

	private fun onPayload(payload: ByteArray, rssi: Int) {
		val now = System.currentTimeMillis()
		// A payload that fails to decode is logged with its RSSI and dropped; no peer entry is
		// created.
		val card = try {
			DiscoveryCard.decode(payload)
		} catch (e: CardFormatException) {
			logger.log("bad_card", rssi = rssi, detail = e.message ?: "")
			return
		}
		val eidHex = Eid.hex(card.eid)
		// Skips our own card when the scan picks it up, by comparing against the EID published in
		// the last rotation.
		if (eidHex == DiscoveryState.state.value.myEidHex) return // our own advertisement

		val track = peers[eidHex]
		if (track == null) {
			val fresh = PeerTrack(card, firstHeardAt = now, lastHeardAt = now, sightings = 1, lastRssi = rssi, lastLoggedAt = now)
			fresh.estimator.update(rssi)
			peers[eidHex] = fresh
			logger.log("first_heard", eidHex, rssi, "bucket=${fresh.estimator.bucket.name};bytes=${payload.size}")
		} else {
			// The card is replaced on every sighting, so the peer list shows the latest tagline
			// and event tag.
			track.card = card
			track.lastHeardAt = now
			track.sightings++
			track.lastRssi = rssi
			track.estimator.update(rssi)
			// Throttles "heard" lines to one per peer per 5 s; with a sighting each second,
			// roughly every fifth is logged, while sightings still counts all of them.
			if (now - track.lastLoggedAt >= HEARD_LOG_INTERVAL_MS) {
				track.lastLoggedAt = now
				logger.log("heard", eidHex, rssi, "bucket=${track.estimator.bucket.name};sightings=${track.sightings}")
			}
		}
	}

	// --- periodic: expiry, publishing, notification ---

	private fun pruneAndPublish() {
		val now = System.currentTimeMillis()

		// Removes peers silent for more than 120 s; the keys are collected first so removal
		// happens outside the filtering pass.
		peers.filterValues { now - it.lastHeardAt > PEER_EXPIRY_MS }.keys.toList().forEach { eidHex ->
			val gone = peers.remove(eidHex)!!
			logger.log(
				"lost",
				eidHex,
				detail = "visible_ms=${gone.lastHeardAt - gone.firstHeardAt};sightings=${gone.sightings}",
			)
		}

		val secret = eventSecret
		// Event membership is checked again on each tick against the current time, since a tag
		// belongs to one event epoch.
		val peerList = peers.map { (eidHex, t) ->
			Peer(
				eidHex = eidHex,
				card = t.card,
				firstHeardAt = t.firstHeardAt,
				lastHeardAt = t.lastHeardAt,
				sightings = t.sightings,
				lastRssi = t.lastRssi,
				bucket = t.estimator.bucket,
				atMyEvent = secret != null && EventTag.matches(secret, t.card, now),
			)
		}.sortedWith(compareBy<Peer> { it.bucket.ordinal }.thenByDescending { it.lastHeardAt })

		DiscoveryState.update { it.copy(peers = peerList) }
		// Reposting under the same id updates the foreground notification's peer count every tick.
		getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(peerList.size))
	}

	private fun logBattery() {
		val bm = getSystemService(BatteryManager::class.java)
		logger.log(
			"battery",
			detail = "level=${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)};" +
				"charge_uah=${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)};" +
				"charging=${bm.isCharging};screen_on=$screenOn;peers=${peers.size}",
		)
	}

	/**
	 * Records the error without stopping the service or any running component.
	 */
	private fun fail(message: String) {
		logger.log("error", detail = message)
		DiscoveryState.update { it.copy(lastError = message) }
	}

	// --- notification (required for a foreground service) ---

	private fun buildNotification(peerCount: Int): Notification {
		val nm = getSystemService(NotificationManager::class.java)
		// The channel is created only once; later calls reuse it.
		if (nm.getNotificationChannel(CHANNEL_ID) == null) {
			nm.createNotificationChannel(
				NotificationChannel(CHANNEL_ID, "Discoverable", NotificationManager.IMPORTANCE_LOW),
			)
		}
		val tap = PendingIntent.getActivity(
			this,
			0,
			Intent(this, MainActivity::class.java),
			PendingIntent.FLAG_IMMUTABLE,
		)
		return Notification.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
			.setContentTitle("Discoverable")
			.setContentText(if (peerCount == 1) "1 person nearby" else "$peerCount people nearby")
			.setContentIntent(tap)
			.setOngoing(true)
			.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
			.build()
	}

	/** Per-peer bookkeeping: card plus lifecycle. */
	private class PeerTrack(
		var card: DiscoveryCard,
		val firstHeardAt: Long,
		var lastHeardAt: Long,
		var sightings: Int,
		var lastRssi: Int,
		var lastLoggedAt: Long,
		val estimator: ProximityEstimator = ProximityEstimator(),
	)

	companion object {
		private const val CHANNEL_ID = "discoverable"
		private const val NOTIFICATION_ID = 1
		private const val TICK_MS = 2_000L
		private const val HEARD_LOG_INTERVAL_MS = 5_000L
		private const val BATTERY_SAMPLE_MS = 60_000L
		private const val PEER_EXPIRY_MS = 120_000L
		private const val DAY_MS = 86_400_000L

		/**
		 * Uses startForegroundService, which is why onStartCommand calls startForeground before
		 * anything else.
		 */
		fun start(context: Context): ComponentName? {
			return context.startForegroundService(Intent(context, DiscoveryService::class.java))
		}

		/**
		 * Returns whether a matching running service was found and asked to stop.
		 */
		fun stop(context: Context): Boolean {
			return context.stopService(Intent(context, DiscoveryService::class.java))
		}
	}
}
