package com.melvinia.beacon.model

/** Which home tab leads: Ask first, Answers only under a plain title (self service), or Answers. */
enum class FocusMode { ASK_FIRST, SELF_SERVICE, NEUTRAL }
