@file:JvmName("UrgentStoreKt")

package pro.drarolia.app

/** Имя профиля WebView по умолчанию (общие cookies). */
const val DEFAULT_PROFILE = "Default"
