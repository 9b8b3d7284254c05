/*
 * Supplies DeviceTime.now from the system clock, read afresh on every access.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

internal class AndroidDeviceTime : DeviceTime {

    override val now: LocalDateTime
        get() = LocalDateTime.now()
}
