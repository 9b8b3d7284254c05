package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** The device identifier the API calls send as hardware_id (and that keys the config decryption). */
object HardwareId {
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getHardwareId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
