package app.ui

import mvi.ViewEvent

/** A screen a reducer sends its view to. */
interface NavigationTarget : ViewEvent
