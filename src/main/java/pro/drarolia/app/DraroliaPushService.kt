package pro.drarolia.app

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Every callback is empty, so received messages, new tokens, deletion notices and errors are all
 * dropped without any effect.
 */
class DraroliaPushService : RuStoreMessagingService() {

    // Получен push-оповещение с контентом и данными
    override fun onMessageReceived(message: RemoteMessage) {}

    // Получен новый токен для отправки push
    override fun onNewToken(token: String) {}

    // Удалены отложенные push, полученные на данном устройстве
    override fun onDeletedMessages() {}

    // Произошла ошибка при получении push
    override fun onError(errors: List<RuStorePushClientException>) {}
}
