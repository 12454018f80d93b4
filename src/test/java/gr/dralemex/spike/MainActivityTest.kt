/*
 * Robolectric tests that drive the real Compose screen through its semantics tree instead of a
 * compose test rule. launch builds MainActivity and finds the Compose root view in the window; the
 * helpers then locate nodes by their text and invoke their actions directly. The tests cover:
 * settings edits persisting across a new activity, inputs locking while running, Start requesting
 * permissions before starting DiscoveryService, Stop stopping it, and Share sending the log
 * through FileProvider. DiscoveryState is reset before each test and seeded where a running or
 * logging state is needed.
 */
package gr.dralemex.spike

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The 2000 dp screen height lets the LazyColumn compose every row; rows off screen would have no
 * semantics nodes to find.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The expected request includes POST_NOTIFICATIONS, which MainActivity asks for only from API
     * 33, so these tests rely on a default SDK of at least 33.
     */
    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    @Before
    fun reset() = DiscoveryState.update { UiState() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * setup() runs create, start and resume, and the idle lets the first composition settle before
     * the semantics tree is read.
     */
    private fun launch(): Pair<MainActivity, ViewRootForTest> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity to findRoot(activity.window.decorView)!!
    }

    /**
     * Depth-first search of the view tree for the Compose host view, which implements
     * ViewRootForTest.
     */
    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Flattens the semantics tree with each parent listed before its children.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * single() makes a lookup fail when a label is missing or ambiguous. A null label leaves match
     * as the only filter.
     */
    private fun node(root: ViewRootForTest, label: String? = null, match: (SemanticsNode) -> Boolean): SemanticsNode =
        all(root.semanticsOwner.rootSemanticsNode).single { n ->
            (label == null || n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true) && match(n)
        }

    /**
     * Invokes the node's click action directly, then idles so the resulting state change is
     * recomposed.
     */
    private fun click(root: ViewRootForTest, label: String) {
        node(root, label) { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun field(root: ViewRootForTest, label: String) =
        node(root, label) { it.config.contains(SemanticsProperties.EditableText) }

    @Test
    fun settingsChangedOnTheScreenAreSavedAndComeBack() {
        val (_, root) = launch()
        // "250 ms" maps to AdvInterval.MEDIUM. The toggle is found as the only node with a toggle
        // state and is switched on.
        click(root, "250 ms")
        click(root, "Low power")
        click(root, "5 min")
        field(root, "Run label").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("hall-b"))
        node(root) { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()

        // A second activity reads the settings back from storage, so this equality proves each
        // edit was saved and not only held in memory.
        val again = launch().first.settings
        assertEquals(SpikeSettings(runLabel = "hall-b", advInterval = AdvInterval.MEDIUM,
            scanMode = ScanModeSetting.LOW_POWER, rotationMinutes = 5, unfilteredScan = true), again)
    }

    @Test
    fun inputsAreLockedWhileRunning() {
        // running is set before launch, so the screen is composed in its locked form from the
        // start.
        DiscoveryState.update { it.copy(running = true) }
        val (_, root) = launch()
        assertTrue(field(root, "Event code").config.contains(SemanticsProperties.Disabled))
        assertTrue(node(root, "1 s") { true }.config.contains(SemanticsProperties.Disabled))
    }

    @Test
    fun startAsksForMissingPermissionsThenStartsTheService() {
        val (activity, root) = launch()
        click(root, "Start")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toSet(), asked.requestedPermissions.toSet())
        // No service starts until the permission result comes back.
        assertEquals(null, shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*permissions)
        // A results array of zeros means PERMISSION_GRANTED for every permission, which makes the
        // callback start the service.
        activity.onRequestPermissionsResult(asked.requestCode, permissions, IntArray(permissions.size))
        idle()
        assertEquals(DiscoveryService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun stopStopsTheService() {
        DiscoveryState.update { it.copy(running = true) }
        val (_, root) = launch()
        click(root, "Stop")
        // Stop goes straight to the service without any permission check.
        assertEquals(DiscoveryService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun shareOffersTheLogThroughTheFileProvider() {
        // The file is placed in the external-files logs directory, and the expected URI is made of
        // the provider authority, a logs path and the file name.
        val log = File(app.getExternalFilesDir("logs"), "run1_abc_1.csv").apply { writeText("ts_ms\n") }
        DiscoveryState.update { it.copy(logFile = log.path) }
        val (activity, root) = launch()
        click(root, "Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://gr.dralemex.spike.logs/logs/run1_abc_1.csv", uri.toString())
    }
}
