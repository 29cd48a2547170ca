/*
 * Intercepts each OneSignal push and shows it itself with empty override settings.
 */
package sylatro.ua.qfer.receiver

import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult

class NotificationReceiver : NotificationExtenderService() {
    override fun onNotificationProcessing(notification: OSNotificationReceivedResult?): Boolean {
        try {
            displayNotification(OverrideSettings())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // True tells OneSignal not to show its own copy.
        return true
    }
}
