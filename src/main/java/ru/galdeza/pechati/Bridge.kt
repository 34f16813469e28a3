/*
 * Connects the site's page in a WebView to the hosting activity. install registers a message
 * listener and injects a start-of-document script that defines window.PechatiShell. Each page call
 * becomes a JSON message with a rising id, is dispatched by its type to MainActivity, and is
 * answered through an Answer carrying the same id. That answer resolves or rejects the promise the
 * page is waiting on.
 */
package ru.galdeza.pechati

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

// Мост между страницей сайта и приложением: страница шлёт через
// window.PechatiAndroid сообщения {id, type, ...}, а ответ уходит
// обратно с тем же id (и полем error при неудаче).
object Bridge {
    /**
     * Used three times: as the listener's allowed origin, as the explicit source check, and as the
     * only origin the script is injected into.
     */
    const val ORIGIN = "https://pechati.example"

    // Скрипт, который ставится в страницу до её загрузки и даёт ей window.PechatiShell
    private val SCRIPT = """
        (() => {
          const port = window.PechatiAndroid;
          if (!port || window.PechatiShell) return;
          let next = 0;
          const waiting = new Map();
          port.onmessage = (event) => {
            const { id, error } = JSON.parse(event.data);
            const done = waiting.get(id);
            if (!done) return;
            waiting.delete(id);
            if (error) done.reject(Object.assign(new Error(error), { code: error })); else done.resolve();
          };
          const call = (type, data) => new Promise((resolve, reject) => {
            const id = ++next;
            waiting.set(id, { resolve, reject });
            port.postMessage(JSON.stringify({ ...data, id, type }));
          });
          // Свои фото к печатям лежат в телефоне (адрес blob:), открыть их «снаружи» нечем —
          // показываем поверх страницы, нажатие закрывает
          const showImage = (src) => {
            const box = document.createElement("div");
            box.style.cssText = "position:fixed;inset:0;z-index:2147483647;background:#000d;display:flex;align-items:center;justify-content:center";
            const img = document.createElement("img");
            img.src = src;
            img.style.cssText = "max-width:100%;max-height:100%;object-fit:contain";
            box.append(img);
            box.addEventListener("click", () => box.remove());
            document.body.append(box);
          };
          window.PechatiShell = {
            name: "android",
            share: ({ title, url, text }) => call("share", { title, url, text }),
            copy: (text) => call("copy", { text }),
            openExternal: (url) => {
              const href = new URL(url, location.href).href;
              if (/^(blob|data):/.test(href)) showImage(href); else call("open", { url: href }).catch(() => {});
            },
            saveFile: ({ name, type, text }) => call("save", { name, mime: type, text }),
          };
        })();
    """.trimIndent()

    // Ставит мост в WebView. Если WebView не поддерживает нужные функции,
    // возвращает false и ничего не делает.
    fun install(web: WebView, shell: MainActivity): Boolean {
        // Both features are checked before anything is registered, so a false result leaves the
        // WebView untouched.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false

        WebViewCompat.addWebMessageListener(web, "PechatiAndroid", setOf(ORIGIN)) { _, message, source, mainFrame, reply ->
            // Принимаем сообщения только от главного фрейма своего сайта
            if (!mainFrame || source.toString() != ORIGIN) return@addWebMessageListener
            // Null data becomes an empty string, which JSONObject rejects; the message is then
            // dropped without any reply.
            val note = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return@addWebMessageListener
            // optInt gives 0 when id is absent. The script numbers calls from 1, so an answer for
            // id 0 matches no waiting promise.
            val answer = Answer(note.optInt("id"), reply)
            // An unrecognised type is still answered, with error "unknown", which the script turns
            // into a rejection whose code is "unknown".
            when (note.optString("type")) {
                "copy" -> shell.copy(note.optString("text"), answer)
                "open" -> shell.open(Uri.parse(note.optString("url")), answer)
                "save" -> shell.save(note.optString("name"), note.optString("mime"), note.optString("text"), answer)
                "share" -> {
                    // Empty parts are dropped so no stray newline appears. For example, text "Hi"
                    // with url "" gives "Hi", while both present give "Hi\n" followed by the url.
                    val text = listOf(note.optString("text"), note.optString("url"))
                        .filter { it.isNotEmpty() }.joinToString("\n")
                    shell.share(note.optString("title"), text, answer)
                }
                else -> answer.fail("unknown")
            }
        }

        // The script exits early where window.PechatiAndroid is missing, so it only takes effect
        // where the listener was also registered.
        WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, setOf(ORIGIN))
        return true
    }

    // Ответ странице на сообщение с заданным id
    class Answer(private val id: Int, private val reply: JavaScriptReplyProxy) {
        fun ok() {
            // Carries only the id, with no error field, so the page's promise resolves with no
            // value.
            reply.postMessage(JSONObject().put("id", id).toString())
        }

        fun fail(code: String) {
            // The code becomes both the Error message and its code property on the page side.
            reply.postMessage(JSONObject().put("id", id).put("error", code).toString())
        }
    }
}
