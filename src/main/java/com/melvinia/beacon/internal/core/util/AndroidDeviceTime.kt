package com.melvinia.beacon.internal.core.util

import zh.g_2

internal class AndroidDeviceTime : DeviceTime {

    /**
     * The getter runs on every read, so now is never cached.
     */
    override val now: g_2
        get() = g_2.g0()
}
