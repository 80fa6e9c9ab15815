// Stand-in for the RuStore push SDK: an error reported to RuStoreMessagingService.onError.
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String?) : Exception(message)
