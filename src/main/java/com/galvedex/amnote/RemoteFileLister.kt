/*
 * Fetches JSON from a server over HTTPS with OkHttp and parses it with Gson into note list
 * entries, notes or plain string lists. Each fetch method builds a new client through
 * createClient, whose TLS context uses CustomTrustManager. It then sends the request built by
 * createRequest and reads the body synchronously, blocking the caller. getServerNoteListView turns
 * every failure into a single ERROR entry with id -1, while the other two fetchers print the
 * failure and return null.
 */
package com.galvedex.amnote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RemoteFileLister(private val context: Context) {

    private val SECRET_KEY = "YOUR_API_KEY"

    /**
     * The same CustomTrustManager instance supplies both the array that initialises the SSLContext
     * and the single manager OkHttp needs alongside the socket factory. Only the connect timeout
     * is set, so read and write timeouts keep OkHttp's defaults.
     */
    fun createClient(): OkHttpClient {
        val trustManager = CustomTrustManager(context)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManager.trustManagers, null)
        return OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .sslSocketFactory(sslContext.socketFactory, trustManager.trustManager)
            .build()
    }

    /**
     * No method is set on the builder, so OkHttp sends a GET.
     */
    fun createRequest(url: String): Request {
        return Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .header("X-API-KEY", SECRET_KEY)
            .build()
    }

    /**
     * Failures come back as a one-element list holding an ERROR entry with id -1 and a message, so
     * callers always get a list to show unless the body parses to JSON null.
     */
    fun getServerNoteListView(url: String): List<NoteListView>? {
        val client =createClient()
        try {
            // use closes the response once the lambda returns, including through the early returns
            // inside it.
            client.newCall(createRequest(url)).execute().use { response ->
                return if (response.isSuccessful) {
                    val json = response.body.string()
                    if (json != null) {
                        try {
                            // Registering NoteListViewTypeDeserializer for NOTE_LISTVIEW_TYPE
                            // makes Gson read fields of that type through it instead of Gson's
                            // default handling.
                            val gson = GsonBuilder()
                                .registerTypeAdapter(NOTE_LISTVIEW_TYPE::class.java, NoteListViewTypeDeserializer())
                                .create()
                            // A body of literal null makes fromJson return null, and the safe call
                            // then yields null instead of a list.
                            gson.fromJson(json, Array<NoteListView>::class.java)?.toList()
                        } catch (e: JsonSyntaxException) {
                            listOf(NoteListView(NOTE_LISTVIEW_TYPE.ERROR,-1, "Ошибка парсинга JSON: ${e.message}"))
                        }
                    } else {
                        null
                    }
                } else {
                    listOf(NoteListView(NOTE_LISTVIEW_TYPE.ERROR,-1, "HTTP ошибка: ${response.code} ${response.message}"))
                }
            }
            } catch (e: Exception) {
                return listOf(NoteListView(NOTE_LISTVIEW_TYPE.ERROR, -1, "Ошибка загрузки: ${e.message}"))
            }
    }


    /**
     * Follows the same steps as getServerNoteListView but with a default Gson, and every failure
     * is printed to stdout and mapped to null.
     */
    fun getServerNote(url: String): List<NoteRemote>? {
        val client =createClient()
        try {
            client.newCall(createRequest(url)).execute().use { response ->
                return if (response.isSuccessful) {
                    val json = response.body.string()
                    if (json != null) {
                        try {
                            val gson = Gson()
                            gson.fromJson(json, Array<NoteRemote>::class.java)?.toList()
                        } catch (e: JsonSyntaxException) {
                            println("Ошибка парсинга JSON: ${e.message}")
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    println( "HTTP ошибка: ${response.code} ${response.message}" )
                    null
                }
            }
        } catch (e: Exception) {
            println("Ошибка загрузки: ${e.message}")
            return null
        }
    }

    fun getServerList(url: String): List<String>? {
        val client =createClient()
        try {
            client.newCall(createRequest(url)).execute().use { response ->
                return if (response.isSuccessful) {
                    val html = response.body.string()
                    if (html != null) {
                        try {
                            val gson = Gson()
                            // The anonymous TypeToken keeps the generic List<String> type for
                            // Gson, so a body of ["a","b"] parses to listOf("a","b").
                            gson.fromJson<List<String>>(html, object : TypeToken<List<String>>() {}.type)
                        } catch (e: JsonSyntaxException) {
                            println("Ошибка парсинга JSON: ${e.message}")
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    println( "HTTP ошибка: ${response.code} ${response.message}" )
                    null
                }
            }
        } catch (e: Exception) {
            println("Ошибка загрузки: ${e.message}")
            return null
        }
    }


    // Функция для парсинга JSON-массива как обычной строки
    fun parseJsonArray(json: String): List<String>?  {
        // The input must start with [ and end with ] with no surrounding whitespace. For example,
        // ["x", y] gives [x, y], and [] gives an empty list because blank pieces are filtered out.
        return try {
            if (json.startsWith("[") && json.endsWith("]")) {
                // Удаляем квадратные скобки
                val content = json.removePrefix("[").removeSuffix("]")
                // Разбиваем по запятым
                content.split(",")
                    .map { it.trim()
                        .removeSurrounding("\"") } // Убираем кавычки вокруг элементов
                    .filter { it.isNotBlank() }
            } else {
                null
            }
        } catch (e: Exception) {
            println("Ошибка парсинга JSON: ${e.message}")
            null
        }
    }

}
