/*
 * Robolectric tests for MainActivity and for the path a page message takes into the app.
 * MainActivityTest checks the startup load, the hint dialog and the switch to the offline screen
 * and back. BridgeTest stubs WebViewFeature to report every feature as supported and WebViewCompat
 * to capture the listener passed to it. It then feeds JSON messages through that listener and
 * records each reply string, so every test compares the whole reply list in order.
 */
package ru.galdeza.pechati

import android.app.Activity.*
import android.app.AlertDialog
import android.content.*
import android.content.Intent.*
import android.net.Uri
import android.view.ViewGroup
import android.webkit.*
import android.widget.*
import androidx.webkit.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

private const val SITE = Bridge.ORIGIN

/**
 * setup drives the activity through onCreate, onStart and onResume.
 */
private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = launch()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // onCreate set the WebView as the content view, so it is the only child.
    private val web = content.getChildAt(0) as WebView

    // Resolves each id to its string and compares the list in order with the given texts as
    // strings.
    private fun assertTexts(ids: List<Int>, vararg texts: CharSequence) = assertEquals(ids.map(activity::getString), texts.map { "$it" })

    @Test
    fun startLoadsTheSiteAndShowsTheHint() {
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)
        val hint = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTexts(listOf(R.string.hint_title, R.string.hint_text, R.string.hint_ok),
            shadowOf(hint).title, shadowOf(hint).message, hint.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun mainFrameErrorShowsOfflineScreenAndRetryLoadsAgain() {
        val request = mock<WebResourceRequest>()
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, request, mock())
        // An unstubbed mock returns false for isForMainFrame, so this first error must leave the
        // WebView in place.
        assertSame(web, content.getChildAt(0))
        `when`(request.isForMainFrame).thenReturn(true)
        client.onReceivedError(web, request, mock())
        val (image, text, retry) = (0..2).map((content.getChildAt(0) as ViewGroup)::getChildAt)
        assertEquals(R.drawable.ic_stamp, shadowOf((image as ImageView).drawable).createdFromResId)
        assertTexts(listOf(R.string.offline, R.string.retry), (text as TextView).text, (retry as Button).text)
        // Loading another url first shows that retry really reloads the site.
        web.loadUrl("about:blank")
        retry.performClick()
        assertSame(web, content.getChildAt(0))
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)
    }
}

// Plays the page through the listener that Bridge.install adds
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val replies = mutableListOf<String>()
    private var listener: WebViewCompat.WebMessageListener? = null
    /**
     * Every WebViewFeature static returns true. WebViewCompat calls return null, and their fourth
     * argument is kept as the listener; the first one seen is never replaced.
     */
    private val activity = mockStatic(WebViewFeature::class.java) { true }.use {
        mockStatic(WebViewCompat::class.java) { listener = listener ?: it.getArgument(3); null }.use { launch() }
    }

    /**
     * The defaults model a message from the site's main frame; the reply proxy appends its first
     * argument as a string.
     */
    private fun send(json: String, origin: String = SITE, mainFrame: Boolean = true) =
        listener!!.onPostMessage(mock(), WebMessageCompat(json), Uri.parse(origin), mainFrame,
            mock(JavaScriptReplyProxy::class.java) { replies += "${it.arguments[0]}"; null })

    @Test
    fun copy() {
        send("""{"id":1,"type":"copy","text":"Stamp"}""")
        assertEquals("Stamp", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("""[{"id":1}]""", "$replies")
    }

    @Test
    fun openAndNoAppForIt() {
        send("""{"id":2,"type":"open","url":"geo:1,2"}""")
        assertEquals("$ACTION_VIEW geo:1,2", shadowOf(activity).nextStartedActivity.run { "$action $data" })
        // From here on, startActivity throws when nothing resolves the intent, so none:x is
        // answered failed.
        shadowOf(activity.application).checkActivities(true)
        send("""{"id":3,"type":"open","url":"none:x"}""")
        assertEquals("""[{"id":2}, {"id":3,"error":"failed"}]""", "$replies")
    }

    @Test
    fun share() {
        send("""{"id":4,"type":"share","title":"T","text":"Hi","url":"$SITE/7"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        // The expected text is the message's text and url joined by a newline.
        val send = Intent(ACTION_SEND).setType("text/plain").putExtra(EXTRA_TEXT, "Hi\n$SITE/7").putExtra(EXTRA_SUBJECT, "T")
        assertEquals(send.toUri(0), chooser.getParcelableExtra(EXTRA_INTENT, Intent::class.java)!!.toUri(0))
        assertEquals(createChooser(send, "T").toUri(0), chooser.toUri(0))
        assertEquals("""[{"id":4}]""", "$replies")
    }

    @Test
    fun saveWritesOrAnswersWhyNot() {
        val file = File.createTempFile("save", null)
        // There are three rounds: the temp file succeeds, null is sent as a cancel, and an
        // unwritable path fails. All three reuse id 5.
        for (into in listOf(file, null, File("/no/a"))) {
            send("""{"id":5,"type":"save","name":"a.txt","mime":"text/x","text":"Ж"}""")
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            val asked = Intent(ACTION_CREATE_DOCUMENT).addCategory(CATEGORY_OPENABLE).setType("text/x").putExtra(EXTRA_TITLE, "a.txt")
            assertEquals(asked.toUri(0), pick.toUri(0))
            shadowOf(activity).receiveResult(pick, if (into == null) RESULT_CANCELED else RESULT_OK, into?.let { Intent().setData(Uri.fromFile(it)) })
        }
        // Ж takes two UTF-8 bytes, so reading it back checks the encoding.
        assertEquals("Ж", file.readText())
        assertEquals("""[{"id":5}, {"id":5,"error":"cancelled"}, {"id":5,"error":"failed"}]""", "$replies")
    }

    @Test
    fun onlyTheSitesMainFrameIsAnswered() {
        // Only the unknown type gets an answer. Broken JSON, another origin and a subframe message
        // get no reply at all.
        send("""{"id":8,"type":"print"}""")
        send("""{"id":9,"type":"copy","text":"x"""")
        send("""{"id":10,"type":"copy","text":"x"}""", "https://evil.example")
        send("""{"id":11,"type":"copy","text":"x"}""", SITE, false)
        assertEquals("""[{"id":8,"error":"unknown"}]""", "$replies")
    }
}
