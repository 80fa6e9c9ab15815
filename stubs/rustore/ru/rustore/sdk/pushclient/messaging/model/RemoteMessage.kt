// Stand-in for the RuStore push SDK: a received push message (the app reads none of its fields).
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage
