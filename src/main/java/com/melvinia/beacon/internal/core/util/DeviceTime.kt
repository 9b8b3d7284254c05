/*
 * Exposes the current local date-time behind an interface, implemented by AndroidDeviceTime.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

internal interface DeviceTime {

    val now: LocalDateTime
}
