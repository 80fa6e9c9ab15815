// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which no registry here serves:
// the service base class with the callbacks the app overrides. It receives no pushes.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    open fun onDeletedMessages() {}
    open fun onError(errors: List<RuStorePushClientException>) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
