/*
 * Renders an article's HTML in a web view and reports link taps and page loading to callbacks,
 * instead of letting the view navigate itself. Construction applies the web settings and installs
 * the inner client, which forwards URL loads to the link listener and page start and finish to the
 * loading listener. loadArticle swaps in fresh listeners, then loads HTML built by the renderer
 * together with the related-articles label from Koin. onDraw can route drawing through an
 * offscreen bitmap when its flags allow, and destroy frees that bitmap and cancels the pending
 * invalidation task.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.di.KoinAware
import app.articledetail.ArticleHtmlRenderer
import app.attachment.LocalizedStrings
import com.melvinia.beacon.ui.R

internal class BeaconArticleWebView(c: Context, attrs: AttributeSet? = null) : WebView(c, attrs), KoinAware {

  private var needsCache = false
  private var isReady = false

  private var cacheBitmap: Bitmap? = null
  private var cacheCanvas: Canvas? = null

  /**
   * Relative links and images in the rendered HTML resolve against this base.
   */
  private val baseUrl = "https://articles.example"
  private val articleHtmlBuilder = ArticleHtmlRenderer()

  val viewportWidth = resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)

  /**
   * Both listeners default to no-ops, so client callbacks that fire before the first loadArticle
   * do nothing.
   */
  private var linkClickListener: (String) -> Unit = {}

  private var loadingListener: (Boolean) -> Unit = {}

  /**
   * Turns caching off, drops the bitmap and requests a redraw through the plain path.
   */
  private val invalidateTask = Runnable {
    needsCache = false
    releaseCache()
    invalidate()
  }

  init {
    // Runs after the property initializers above it, so the listeners the client calls already
    // exist.
    setupWebSettings(ArticleWebViewClient())
  }

  private fun releaseCache() {
    if (cacheBitmap != null) {
      cacheBitmap = null
      cacheCanvas = null
    }
  }

  private fun applyFontScale(resources: Resources, settings: WebSettings) {
    val fontScale = resources.configuration.fontScale
    val desiredFontSize = resources.getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
    val unstyledFontSize = resources.getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)
    // Scales the current zoom by the ratio of desired to unstyled size, then by the user's font
    // scale. For example, 100 × 16 / 14 gives 114 in integer math, and × 1.3 gives 148. Since the
    // current zoom is the input, calling this again compounds the result.
    val adjustedTextZoom = (((settings.textZoom * desiredFontSize) / unstyledFontSize) * fontScale).toInt()

    settings.textZoom = adjustedTextZoom
  }

  fun loadArticle(
    article: ArticleDetailsApi,
    linkClick: (String) -> Unit,
    loading: (Boolean) -> Unit
  ) {
    linkClickListener = linkClick
    loadingListener = loading

    loadDataWithBaseURL(
        baseUrl,
        articleHtmlBuilder.render(article, getKoin().get<LocalizedStrings>().relatedArticles),
        "text/html",
        "utf-8",
        null
    )
  }

  override fun destroy() {
    releaseCache()
    // Cancels any queued run of invalidateTask so it cannot touch the view after destroy.
    removeCallbacks(invalidateTask)
    super.destroy()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // The cache is used only when it is requested, the page is ready and the view has a size;
    // createBitmap rejects zero or negative dimensions.
    if (!needsCache || !isReady || width <= 0 || height <= 0) {
      return
    }

    // Draws the page into an offscreen bitmap and blits it at the current scroll offset
    if (cacheBitmap == null) {
      try {
        // RGB_565 uses two bytes per pixel with no alpha, so 1080 × 1920 takes about 4 MB.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        cacheBitmap = bitmap
        cacheCanvas = Canvas(bitmap)
      } catch (oom: OutOfMemoryError) {
        cacheBitmap = null
        cacheCanvas = null
        needsCache = false
      }
    }

    val bm = cacheBitmap
    val cc = cacheCanvas
    if (bm != null && cc != null) {
      val scrollX = scrollX
      val scrollY = scrollY
      cc.save()
      // The bitmap is view-sized, so content is shifted by the negative scroll to land at its
      // origin. It is then drawn back at the scroll offset, where the visible area sits on the
      // view's canvas.
      cc.translate((-scrollX).toFloat(), (-scrollY).toFloat())
      super.onDraw(cc)
      cc.restore()
      canvas.drawBitmap(bm, scrollX.toFloat(), scrollY.toFloat(), null)
    }
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // A second finger stops parents from intercepting, so a pinch stays with this view rather than
    // an enclosing scroller.
    if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      requestDisallowInterceptTouchEvent(true)
    }

    return super.onTouchEvent(ev)
  }

  fun setupWebSettings(
    client: WebViewClient
  ) {
    settings.apply {
      javaScriptEnabled = true
      setAppCacheEnabled(true)
      databaseEnabled = true
      domStorageEnabled = true
      blockNetworkImage = false
      allowFileAccess = true
      layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

    applyFontScale(resources, settings)

    webViewClient = client
  }

  inner class ArticleWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
      request?.url?.let { linkClickListener(it.toString()) }!!
      // Returning true keeps the page in place and leaves the tapped link to the listener.
      return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      // The loading flag is true from page start until finish, bracketing each load.
      loadingListener(true)
      super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
      loadingListener(false)
      super.onPageFinished(view, url)
    }

    /**
     * String form of the same callback, for platforms that call only this overload; link taps are
     * routed the same way.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      linkClickListener(url)
      return true
    }
  }
}
