/*
 * Tracks whether a lifecycle owner is between resume and pause, and logs each change; the flag
 * changes only after attach registers this observer, and it reads false until the first resume.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import logging.Logger

class ChatActivityForegroundStatusMonitor : DefaultLifecycleObserver {

    var inForeground = false
        private set

    override fun onResume(owner: LifecycleOwner) {
        inForeground = true
        Logger.debug("ChatActivity in foreground")
    }

    override fun onPause(owner: LifecycleOwner) {
        inForeground = false
        Logger.debug("ChatActivity in background")
    }

    fun attach(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }
}
