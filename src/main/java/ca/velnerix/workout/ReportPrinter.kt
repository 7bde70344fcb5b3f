/*
 * Prints a results web page through the Android print framework and settles an Expo promise when
 * the print dialog is done. print checks the address, then either reuses a matching WebView
 * already attached in the activity or loads the page into a detached WebView and starts printing
 * 1.5 seconds after a results page finishes loading. All state lives in this singleton: one
 * pending promise, the detached view, and a generation counter. clear bumps the counter, so timers
 * and callbacks captured by an earlier request see a different number and do nothing.
 */
package ca.velnerix.workout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import expo.modules.kotlin.Promise

object ReportPrinter {
  private const val JOB = "VelneRix results"
  private val main = Handler(Looper.getMainLooper())
  private var offscreen: WebView? = null
  private var pending: Promise? = null
  /**
   * Each request captures this value as its operation number, and later callbacks act only while
   * the two still match.
   */
  private var generation = 0

  /**
   * Any earlier promise is rejected with "cancelled", and the detached view is destroyed on the
   * main thread.
   */
  fun clear() {
    generation += 1
    pending?.reject("cancelled", "Printing was closed.", null)
    pending = null
    offscreen?.let { main.post { it.destroy() } }
    offscreen = null
  }

  fun print(presenter: Activity?, address: String, promise: Promise) {
    // A second print call cancels the first: generation 3 becomes 4, so a start queued under 3 is
    // skipped.
    clear()
    val uri = Uri.parse(address)
    val path = uri.path.orEmpty()
    // Only results pages on the site itself may be printed.
    val trusted =
      presenter != null &&
        uri.scheme == "https" &&
        uri.userInfo == null &&
        uri.host in setOf("reports.example", "www.reports.example") &&
        uri.port in setOf(-1, 443) &&
        (path == "/results" || path.startsWith("/results/"))
    if (!trusted) {
      promise.reject("print_unavailable", "This page could not be printed.", null)
      return
    }

    pending = promise
    // A depth-first search of the window's views returns the first attached WebView whose current
    // URL equals the address string exactly.
    val visible = find(presenter.window.decorView, address)
    if (visible != null) {
      start(presenter, visible, generation)
      return
    }
    load(presenter, address, generation)
  }

  private fun find(view: View, address: String): WebView? {
    if (view is WebView && view.isAttachedToWindow && view.url == address) return view
    if (view !is ViewGroup) return null
    for (index in 0 until view.childCount) {
      find(view.getChildAt(index), address)?.let { return it }
    }
    return null
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun load(presenter: Activity, address: String, operation: Int) {
    val view = WebView(presenter)
    offscreen = view
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      cacheMode = WebSettings.LOAD_NO_CACHE
      allowFileAccess = false
      allowContentAccess = false
    }
    view.addJavascriptInterface(object {
      @JavascriptInterface
      fun postMessage(data: String) {}
    }, "ReactNativeWebView")
    val root = presenter.window.decorView
    // The detached view is sized like the window, falling back to the display metrics when the
    // decor view still reports zero.
    val width = root.width.takeIf { it > 0 } ?: presenter.resources.displayMetrics.widthPixels
    val height = root.height.takeIf { it > 0 } ?: presenter.resources.displayMetrics.heightPixels
    view.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, width, height)

    // This rejects the request if no results page has finished loading within 30 seconds.
    val failure = Runnable { if (operation == generation) fail() }
    view.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url
        // Returning true cancels any navigation that is not https or leaves the two listed hosts.
        return target.scheme != "https" || target.host !in setOf("reports.example", "www.reports.example")
      }

      override fun onPageFinished(view: WebView, finished: String) {
        val path = Uri.parse(finished).path.orEmpty()
        // Finished loads of other paths are ignored, so the timeout keeps running until a results
        // page completes.
        if (operation != generation || (path != "/results" && !path.startsWith("/results/"))) return
        main.removeCallbacks(failure)
        // The check inside the delayed call is needed because clear or fail may have replaced or
        // destroyed the view during the 1.5 seconds.
        main.postDelayed({ if (operation == generation && offscreen == view) start(presenter, view, operation) }, 1_500)
      }
    }
    main.postDelayed(failure, 30_000)
    view.loadUrl(address)
  }

  private fun fail() {
    pending?.reject("print_failed", "This page could not be printed.", null)
    pending = null
    offscreen?.destroy()
    offscreen = null
  }

  private fun start(presenter: Activity, web: WebView, operation: Int) {
    // A detached view is taken out of offscreen so that clear cannot destroy it mid-print;
    // finished destroys it instead.
    val owned = offscreen === web
    if (owned) offscreen = null
    try {
      val manager = presenter.getSystemService(Context.PRINT_SERVICE) as PrintManager
      val adapter = web.createPrintDocumentAdapter(JOB)
      // With !!, a null result from PrintManager.print throws into the catch block and fails the
      // request.
      manager.print(JOB, Finishing(adapter) { finished(web, operation, owned) }, PrintAttributes.Builder().build())!!
    } catch (_: Exception) {
      if (owned) web.destroy()
      if (operation == generation) fail()
    }
  }

  private fun finished(web: WebView, operation: Int, owned: Boolean) {
    if (owned) main.post { web.destroy() }
    // A superseded request only cleans up, since clear already rejected its promise.
    if (operation != generation) return
    // For a page the user can see, this dispatches an afterprint event so listeners in the page
    // learn that printing ended.
    if (!owned) runCatching { web.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null) }
    pending?.resolve(null)
    pending = null
  }

  // Forwards to the web view's adapter and reports when the print dialog is done.
  private class Finishing(private val inner: PrintDocumentAdapter, private val done: () -> Unit) : PrintDocumentAdapter() {
    override fun onStart() = inner.onStart()
    override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, cancel: CancellationSignal?, callback: PrintDocumentAdapter.LayoutResultCallback?, extras: Bundle?) =
      inner.onLayout(old, attributes, cancel, callback, extras)
    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: PrintDocumentAdapter.WriteResultCallback?) =
      inner.onWrite(pages, destination, cancel, callback)
    /**
     * done runs only after the web view's adapter has finished, which settles the request once the
     * framework releases the adapter.
     */
    override fun onFinish() {
      inner.onFinish()
      done()
    }
  }
}
