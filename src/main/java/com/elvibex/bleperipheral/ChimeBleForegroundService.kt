package com.elvibex.bleperipheral

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the process alive while the peripheral runs, so centrals can still reach the GATT server
 * with the app in the background. Started and stopped by ChimeBlePeripheralModule.
 */
class ChimeBleForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Bluetooth peripheral", NotificationManager.IMPORTANCE_LOW),
        )
        val notification =
            Notification
                .Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Chime")
                .setContentText("Reachable over Bluetooth")
                .setOngoing(true)
                .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Not restarted by the system: only a running peripheral asks for it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "chime_ble_peripheral"
        private const val NOTIFICATION_ID = 1731

        fun startIntent(ctx: Context) = Intent(ctx, ChimeBleForegroundService::class.java)

        fun stopIntent(ctx: Context) = Intent(ctx, ChimeBleForegroundService::class.java)
    }
}
