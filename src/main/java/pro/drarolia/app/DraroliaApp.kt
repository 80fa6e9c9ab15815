/*
 * Creates the urgent notification channel on every process start and has UrgentStore and
 * SerpWorker make sure their work is scheduled. WorkManager is initialised on demand with default
 * settings through workManagerConfiguration.
 */
package pro.drarolia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration

/** Канал уведомлений «urgent», расписания «Могу сегодня» и мониторинга выдачи; WorkManager по запросу. */
class DraroliaApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("urgent", getString(R.string.channel_urgent), NotificationManager.IMPORTANCE_DEFAULT))
        UrgentStore.ensureScheduled(this)
        SerpWorker.ensureScheduled(this)
    }
}
