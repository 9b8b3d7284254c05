package com.melvinia.beacon.internal.core.util

import zh.g_2

/**
 * Implementations decide how now is produced; callers depend only on this.
 */
internal interface DeviceTime {

    val now: g_2
}
