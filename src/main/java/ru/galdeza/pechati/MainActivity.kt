/*
 * Shows the site in a full-screen WebView and carries out the page's requests sent through Bridge:
 * copy, open, share and save. Each action ends by calling ok or fail on the Bridge.Answer it is
 * given. Save is the exception: it parks its text and answer in saving until onActivityResult
 * hears back from the document picker. A main-frame load error swaps the WebView for an offline
 * screen, whose retry button reattaches the same WebView and reloads the origin.
 */
package ru.galdeza.pechati

import android.app.Activity
import android.app.AlertDialog
import android.content.*
import android.net.Uri
import android.os.Bundle
import android.webkit.*
import android.widget.*

// Сайт в WebView; отвечает мосту
class MainActivity : Activity() {
    // Kept in a field so the retry button can reattach this same instance instead of building a
    // new one.
    private lateinit var web: WebView

    // Текст и ответ, пока выбирается файл
    private var saving: Pair<String, Bridge.Answer>? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = WebView(this)
        web.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures switch screens; a failed image or script leaves the
                // page up.
                if (request.isForMainFrame) offline()
            }
        }
        setContentView(web)
        // When install returns false, the hint dialog appears but the site still loads below.
        if (!Bridge.install(web, this)) AlertDialog.Builder(this).setTitle(R.string.hint_title)
            .setMessage(R.string.hint_text).setPositiveButton(R.string.hint_ok, null).show()
        web.loadUrl(Bridge.ORIGIN)
    }

    // Экран «нет связи» вместо WebView
    private fun offline() = setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_stamp) })
        addView(TextView(context).apply { setText(R.string.offline); setTextColor(getColor(R.color.stamp)) })
        addView(Button(context).apply {
            setText(R.string.retry)
            setOnClickListener { setContentView(web); web.loadUrl(Bridge.ORIGIN) }
        })
    })

    fun copy(text: String, answer: Bridge.Answer) {
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, text))
        answer.ok()
    }

    fun open(uri: Uri, answer: Bridge.Answer) {
        // When no app handles the uri, startActivity throws; that is caught and answered as
        // failed.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.fold({ answer.ok() }, { answer.fail("failed") })
    }

    fun share(title: String, text: String, answer: Bridge.Answer) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, title)
        // ok is sent as soon as the chooser starts, not after the user picks a target.
        startActivity(Intent.createChooser(send, title))
        answer.ok()
    }

    fun save(name: String, mime: String, text: String, answer: Bridge.Answer) {
        // onActivityResult reads this pair back; without it the picked uri would have nothing to
        // write.
        saving = text to answer
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime).putExtra(Intent.EXTRA_TITLE, name), 1)
    }

    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // A result that arrives with nothing pending is ignored.
        val (text, answer) = saving ?: return
        saving = null
        // A cancel, or an OK result with no uri, answers cancelled.
        val uri = data?.data.takeIf { result == RESULT_OK } ?: return answer.fail("cancelled")
        // The text is written as UTF-8 bytes; a null stream or a write error answers failed.
        runCatching { contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) } }
            .fold({ answer.ok() }, { answer.fail("failed") })
    }
}
