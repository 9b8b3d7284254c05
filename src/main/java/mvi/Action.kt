package mvi

/** What a legacy screen asks its reducer to do (also imported as MessageAction and MviAction). */
interface Action

/** A one-off event a legacy reducer sends its screen (navigation, toasts). */
interface ViewEvent
