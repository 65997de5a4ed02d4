/*
 * Robolectric tests that drive the app against stubs/Backend.java, which the Backend object runs
 * once in a child JVM. The backend rereads its config file on every request, so a test changes
 * what the next refresh sees just by writing that file. setUp points config.endpoint at the
 * backend and refreshes once, so each test starts from Backend.url and the "before" web URL; it
 * then serves stubs/config.json. Receipts are checked through the lines the backend prints, which
 * Backend queues.
 */
package com.zalronia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.zalronia.app.Service.FCMServiceEvent
import com.zalronia.app.core.config.LegacyDomainManager
import com.zalronia.app.core.config.LegacyDomainStore

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// stubs/Backend.java on a free port, serving the config file that the tests write
object Backend {
    /**
     * Port 0 lets the system pick a free port; the socket is closed at once so the child JVM can
     * bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    val endpoint = url + "api/mobile/exampleapp/config"
    val config: File = File.createTempFile("config", ".json")
    val lines = LinkedBlockingQueue<String>()

    init {
        // Runs the single-file source with this JVM's own java, given the port and config path;
        // the relative path needs the project root as working directory.
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java", "$port", config.path).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { println(it); lines.add(it) } }
        // Waits up to 30 s for the listening banner, which also takes it off the queue before any
        // receipt is looked for.
        lines.poll(30, SECONDS)
    }

    // Whether the backend prints this receipt within the given seconds
    fun receives(id: String, status: String, seconds: Long = 10): Boolean =
        generateSequence { lines.poll(seconds, SECONDS) }.any { it == """{"delivery_message_id":"$id","status":"$status"}""" }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val before = Backend.url + "before"

    private fun config(base: String, web: String, ttl: Int = 86400) =
        """{"base_url": "$base", "web_url": "$web", "ttl_seconds": $ttl, "min_app_version": 7}"""

    @Before
    fun setUp() {
        System.setProperty("config.endpoint", Backend.endpoint)
        LegacyDomainManager.init(app)
        Backend.config.writeText(config(Backend.url, before))
        // Every test starts from this refreshed state: Backend.url as base URL, the before URL as
        // web URL.
        LegacyDomainManager.refreshBlocking()
        // From here the served config is stubs/config.json with its host set to this backend,
        // which startShowsServedWebUrl expects to load as Backend.url + "app".
        Backend.config.writeText(File("stubs/config.json").readText().replace("http://127.0.0.1:8080/", Backend.url))
    }

    // Starts MainActivity and gives the URL that its WebView loads
    private fun start(intent: Intent): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Idles the main looper up to 100 times, 100 ms apart, so the load posted from the refresh
        // thread can run; gives null after about 10 s.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastLoadedUrl?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    // A push message as FCM hands it to the service
    private fun push(deliveryId: String): Notification {
        val data = Bundle()
        // gcm.n.e set to 1 marks a notification message, so RemoteMessage exposes the gcm.n title
        // and body.
        data.putString("gcm.n.e", "1")
        data.putString("gcm.n.title", "Hello")
        data.putString("gcm.n.body", "World")
        data.putString("delivery_message_id", deliveryId)
        Robolectric.setupService(FCMServiceEvent::class.java).onMessageReceived(RemoteMessage(data))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    private fun refreshChangesNothing() {
        LegacyDomainManager.refreshBlocking()
        assertEquals(Backend.url to before, LegacyDomainManager.baseUrl() to LegacyDomainManager.webUrl())
    }

    @Test
    fun startShowsServedWebUrl() {
        assertEquals(Backend.url + "app", start(Intent(app, MainActivity::class.java)))
    }

    @Test
    fun refreshTakesServedConfigAndSavesItForNextStart() {
        Backend.config.writeText(config("http://b.test", "http://w.test/"))
        LegacyDomainManager.refreshBlocking()
        // The served base URL gains a trailing slash and the web URL loses one.
        assertEquals("http://b.test/", LegacyDomainManager.baseUrl())
        assertEquals("http://w.test", LegacyDomainManager.webUrl())
        assertEquals(7, LegacyDomainManager.minAppVersionRequired())
        assertEquals("http://b.test/" to "http://w.test", LegacyDomainStore.load(app))

        // saved URLs whose ttl has passed are not loaded
        Backend.config.writeText(config("http://b.test", "http://w.test", ttl = 0))
        LegacyDomainManager.refreshBlocking()
        // ttl 0 stores an expiry equal to the save time, which load already treats as passed.
        assertEquals(null to null, LegacyDomainStore.load(app))
    }

    @Test
    fun badConfigUnreachableEndpointOrPlainHttpRedirectChangesNothing() {
        // Missing base_url, missing web_url and a non-http scheme each leave the state from setUp.
        for (json in listOf("""{"web_url": "http://w.test"}""", """{"base_url": "http://b.test"}""", config("ftp://b", "ftp://w"))) {
            Backend.config.writeText(json)
            refreshChangesNothing()
        }
        Backend.config.writeText(config("http://b.test", "http://w.test"))
        val redirect = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every request with a 302 to the real endpoint; the refresh must not follow it.
        redirect.createContext("/") { it.responseHeaders.add("Location", Backend.endpoint); it.sendResponseHeaders(302, -1); it.close() }
        redirect.start()
        System.setProperty("config.endpoint", "http://127.0.0.1:${redirect.address.port}/")
        refreshChangesNothing()
        redirect.stop(0)
        refreshChangesNothing()
    }

    @Test
    fun pushPostsNotificationThatOpensMainActivity() {
        val notification = push("m1")
        assertEquals("notification", notification.channelId)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("m1", tap.getStringExtra("delivery_message_id"))
    }

    @Test
    fun backendReceivesReceivedThenOpened() {
        val tap = shadowOf(push("m2").contentIntent).savedIntent
        assertTrue(Backend.receives("m2", "RECEIVED"))
        start(tap)
        // OPENED is sent by MainActivity when it starts with the tapped notification's intent.
        assertTrue(Backend.receives("m2", "OPENED"))
    }

    @Test
    fun blankDeliveryIdSendsNoReceipt() {
        push(" ")
        assertFalse(Backend.receives(" ", "RECEIVED", seconds = 2))
    }
}
