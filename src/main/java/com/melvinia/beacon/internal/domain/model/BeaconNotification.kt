package com.melvinia.beacon.internal.domain.model

/** Marks a parsed push of the SDK: a chat notification or a reply to a conversation. */
interface BeaconNotification
