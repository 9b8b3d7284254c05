package app.attachment

/** The full-screen image's loads: a GIF keeps its animation (loadUrl), a photo loads plain. */
internal fun ImageLoader.loadGif(imageUrl: String, onLoadStart: () -> Unit, onLoadFinish: () -> Unit, onError: () -> Unit) =
    loadUrl(imageUrl, onLoadFinish, onError, onLoadStart)

internal fun ImageLoader.loadPhoto(imageUrl: String, onLoadStart: () -> Unit, onLoadFinish: () -> Unit, onError: () -> Unit) =
    loadUrlPlain(imageUrl, onLoadFinish, onError, onLoadStart)
