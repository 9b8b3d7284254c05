/*
 * Reads a stored string as non-null, giving empty when the key is absent.
 */
package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String =
    getString(key, "").orEmpty()
