package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher the reducers run their background work on (MviReducer.runAsync). */
class DispatcherProvider(val dispatcher: CoroutineDispatcher = Dispatchers.IO)
