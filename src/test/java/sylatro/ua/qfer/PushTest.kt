/*
 * Checks the push-notification path in two steps. First, the manifest must expose
 * NotificationReceiver as the only service in the app's package that answers the
 * com.onesignal.NotificationExtender action. Second, a JSON payload handed to that service must
 * post one notification whose text is the payload's alert.
 */
package sylatro.ua.qfer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import sylatro.ua.qfer.receiver.NotificationReceiver

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun thePushSdkFindsTheReceiverWhichShowsTheNotification() {
        val context = RuntimeEnvironment.getApplication()
        val found = context.packageManager.queryIntentServices(Intent("com.onesignal.NotificationExtender").setPackage(context.packageName), 0)
        assertEquals(NotificationReceiver::class.java.name, found.single().serviceInfo.name)

        val payload = JSONObject().put("alert", "Your order is ready").put("title", "Pizza Nord")
                .put("custom", JSONObject().put("i", "push-1").toString())
        val receiver = Robolectric.buildService(NotificationReceiver::class.java).create().get()
        // onHandleWork is looked up on the receiver's superclass, where it is declared, and made
        // accessible before invoke. The timestamp is passed in seconds.
        val handle = NotificationReceiver::class.java.superclass.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        handle.invoke(receiver, Intent().putExtra("json_payload", payload.toString()).putExtra("timestamp", System.currentTimeMillis() / 1000))
        val shown = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Your order is ready", shown.single().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
    }
}
