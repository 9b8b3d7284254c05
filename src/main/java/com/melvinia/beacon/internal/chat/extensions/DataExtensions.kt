/*
 * Adds a LiveData wrapper that drops repeated emissions, and SharedPreferences string reads that
 * never return null.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.content.SharedPreferences

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import logging.Logger

internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()
    distinctLiveData.addSource(this, object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null
        override fun onChanged(obj: T) {
            // The first value always passes, even null; after that a value equal (by ==) to the
            // previous one is dropped, so A, A, B, null, null emits A, B, null.
            if (!initialized) {
                // first emission
                initialized = true
            } else if (obj == lastObj) {
                Logger.debug("emission ignored as it's either null or equal to last obj")
                return
            }
            lastObj = obj
            // postValue hands the value to the main thread and can merge values posted in quick
            // succession, so an observer may miss an intermediate one.
            distinctLiveData.postValue(obj)
        }
    })
    return distinctLiveData
}

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, "") ?: ""
/**
 * A stored null or a null default both come back as an empty string.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String, default: String): String = getString(key, default) ?: ""
