/*
 * A JUnit rule that, before each test, runs the tracking server in a separate JVM on a fresh temp
 * copy of its data file and reads the bound port from the server's first output line; after the
 * test it destroys the process and deletes the copy. The helpers token, edit, complete and remove
 * read and rewrite that copy between steps. A daemon thread keeps every later output line, so
 * pings can list the pings the server accepted. The top-level helpers build deep links, wait for
 * on-screen text and record status messages.
 */
package com.renvanex.checkpoint.driver

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource

/**
 * Runs the tracking-service stand-in as the README does (java stubs/TrackingServiceStub.java), on a copy of
 * its data file, and points the app at it through the checkpoint.tracking.base setting.
 */
class TrackingServiceStand : ExternalResource() {
    private lateinit var data: File
    private lateinit var process: Process
    /**
     * A reader thread fills this list while the tests read it, hence a copy-on-write list.
     */
    private val output = CopyOnWriteArrayList<String>()

    /** Starts MainActivity as Android does: from this intent, or the launcher's. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The !! throws if the manifest declares no launcher activity for this package.
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setPackage makes an implicit deep-link intent resolve only within this app.
        return ActivityScenario.launch<MainActivity>(start.setPackage(app.packageName))
    }

    override fun before() {
        // Robolectric keeps library statics from test to test: the view-model factory would hand every
        // later test's view model the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // A per-test copy keeps edits out of stubs/loads.txt and out of later tests. The relative
        // paths assume the working directory is the one holding stubs/.
        data = File.createTempFile("loads", ".txt")
        File("stubs/loads.txt").copyTo(data, overwrite = true)
        // Starts the same JDK that runs the tests, in source-file mode, so no compile step is
        // needed.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port 0 lets the server take any free port, so runs never collide on a fixed one.
        process = ProcessBuilder(java, "stubs/TrackingServiceStub.java", "0", data.path)
            .redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        // Blocks until the server's startup line, whose text after the last colon is the port. If
        // the process exits first, readLine gives null and this line throws.
        val port = reader.readLine().substringAfterLast(':')
        System.setProperty("checkpoint.tracking.base", "http://127.0.0.1:$port")
        // Draining the output keeps the child from blocking on a full pipe, and it records the
        // accepted-ping lines. The thread is a daemon, so it never holds the JVM open.
        thread(isDaemon = true) { reader.forEachLine { output += it } }
    }

    override fun after() {
        process.destroy()
        data.delete()
    }

    /**
     * Takes field 1 of the load's line split on '|'. first throws if the load was removed.
     */
    fun token(load: String): String = data.readLines().first { it.startsWith("$load|") }.split('|')[1]

    /**
     * The leading '|' restricts the match to a field that starts with active.
     */
    fun complete(load: String) = edit(load, "|active", "|complete")

    /** Replaces text in the load's line of the data file. */
    fun edit(load: String, old: String, new: String) {
        // Matching on the number plus '|' keeps a load whose number is a prefix of another's from
        // matching both.
        data.writeText(data.readLines().joinToString("\n") { if (it.startsWith("$load|")) it.replace(old, new) else it })
    }

    fun remove(load: String) {
        data.writeText(data.readLines().filterNot { it.startsWith("$load|") }.joinToString("\n"))
    }

    /**
     * The trailing space likewise keeps load numbers that share a prefix apart.
     */
    fun pings(load: String): List<String> = output.filter { it.startsWith("ping $load ") }
}

/** The assignment link that opens the app: checkpoint://track?token=... */
fun deepLink(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("checkpoint://track?token=$token"))

fun ComposeTestRule.waitForText(text: String) {
    // Substring matching lets a prefix such as "Could not load assignment:" match the full
    // message. waitUntil throws once the 10 seconds pass.
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Records each status message that the next MainActivity's view model shows, from its creation on. */
fun recordStatusMessages(): List<String> {
    val seen = CopyOnWriteArrayList<String>()
    ApplicationProvider.getApplicationContext<Application>().registerActivityLifecycleCallbacks(
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs during onActivityCreated, so this creates the same view model that the
                // activity later gets from its store.
                val model = ViewModelProvider(activity as ComponentActivity)[TrackingViewModel::class.java]
                // Main.immediate starts collecting at once, inside the callback, so statuses set
                // during the activity's own onCreate are caught. A StateFlow replays its current
                // value and then each later distinct one.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    model.state.collect { state -> state.statusMessage?.let { seen += it } }
                }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        },
    )
    return seen
}
