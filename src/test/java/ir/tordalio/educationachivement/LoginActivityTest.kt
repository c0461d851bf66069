/*
 * Robolectric tests that run the login flow end to end against EduServer, which serves
 * stubs/server/students.tsv, then check the notification, error toasts and started activity. JUnit
 * builds a fresh instance for each test, so each test gets its own server on a free port, and stop
 * shuts it down afterwards. login points the serverURL property at that port, fills in and clicks
 * the form, and blocks until the worker's first run ends.
 */
package ir.tordalio.educationachivement

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText

import EduServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    val server = EduServer.start(File("stubs/server/students.tsv"))
    val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @After
    fun stop() = server.stop(0)

    // Starts LoginActivity, types the code and role, taps the button and waits for the worker.
    fun login(user: String, role: String): LoginActivity {
        // Set before the click, because the port differs in each test.
        System.setProperty("serverURL", "http://127.0.0.1:${server.address.port}/app/data/appdata")
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.user_code)!!.setText(user)
        activity.findViewById<EditText>(R.id.role)!!.setText(role)
        activity.findViewById<Button>(R.id.login)!!.performClick()
        // The executor has a single thread and the worker's first run was scheduled with no delay,
        // so this empty task completes only after that run is over.
        val done = androidx.work.WorkManager.executor.submit {}
        val end = System.currentTimeMillis() + 10000
        while (!done.isDone && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Each pass runs whatever is queued on the main looper, so anything the worker posted
            // to the main thread, such as a toast, has run before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun studentGetsNotificationThatOpensMainActivity() {
        val activity = login("1001", "1")

        val notification = notifications.allNotifications.single()
        assertEquals("اطلاعات جدید از سامانه پیشرفت تحصیلی:", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ریاضی ۱۸\nغیبت ۳ آذر\nجلسه اولیا", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertTrue(activity.getSharedPreferences("StartWorker", Context.MODE_PRIVATE).contains("StartTime"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun onlyWrongDataGetsErrorToast() {
        login("1003", "1")
        assertEquals(0, ShadowToast.shownToastCount())

        login("1001", "2")

        assertEquals(" خطا-اطلاعات وارد شده صحیح نیست", ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun noServerGetsConnectionErrorToast() {
        // Stopping the server first means the port refuses connections, so the worker's request
        // fails.
        server.stop(0)
        login("1001", "1")

        assertEquals("خطا در اتصال به سرور/لطفا اتصال اینترنت خود را بررسی کنید", ShadowToast.getTextOfLatestToast())
    }
}
