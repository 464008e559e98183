/*
 * Downloads the app's APK through the system DownloadManager into the public Downloads folder and
 * reports its progress in a TextView. downloadApk stores the TextView, enqueues the request and
 * starts a poll on the main thread that queries the download about once per second and rewrites
 * the text. The poll stops on success or failure, and success turns the TextView into a button
 * that opens the Downloads view. downloadId and the handler's queue are the shared state between
 * the poll and the stop. Other methods read the server file's Last-Modified header, format the
 * installed package's update time and compare two dates in the "dd.MM.yyyy HH:mm" pattern.
 */
package com.galvedex.amnote

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Update(private val context: Context) {
    /**
     * Bound to the main looper, so every queued poll runs on the UI thread and may write to
     * textView directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * A value of -1 means no download is being tracked. The poll keeps re-posting itself only
     * while this holds a real id.
     */
    private var downloadId: Long = -1
    /**
     * Set by the first poll that sees a successful download, so that branch does its work once.
     */
    private var stopTracking = false
    /**
     * Assigned only in downloadApk, so startProgressTracking must not be called before it, or
     * updateProgressText fails on the first access.
     */
    private lateinit var textView:TextView

    fun openDownloadDirectory() {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Для Android 10+ используем MediaStore.Downloads
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    data = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                } else {
                    // Для более старых версий
                    data = Uri.parse("content://com.android.providers.downloads.documents/root/downloads")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // Assigning flags replaces the flags added in both branches above, so the intent
                // is started with FLAG_ACTIVITY_NEW_TASK alone. That flag lets startActivity work
                // from a context that is not an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context,
                "Не удалось открыть папку загрузок: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * fileUrl is built by plain concatenation, so a value given through the amnote.site
         * property must end with a slash.
         */
        val siteUrl: String = System.getProperty("amnote.site", "https://updates.example/amnote/")!!
        val fileName = "amnote.apk"
        val fileUrl = siteUrl + fileName
    }

    fun downloadApk(statusTextView: TextView) {
        textView = statusTextView

        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS)
        val file = File(downloadsDir, fileName)
        // Removes an earlier copy so the new download is written to the same Download/amnote.apk
        // path that the success message names.
        if (file.exists()) {
            file.delete()
        }

        val request = DownloadManager. Request( Uri. parse( fileUrl))
            . setTitle ( "Обновление приложения")
            . setDescription( "Скачивание новой версии...")
            . setNotificationVisibility ( DownloadManager. Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            . setDestinationInExternalPublicDir ( Environment .DIRECTORY_DOWNLOADS , fileName )

        // The returned id replaces any earlier one and is the only key the poll uses to find this
        // download.
        downloadId = downloadManager. enqueue( request)

        startProgressTracking()
    }

    /**
     * Runs on the IO dispatcher and never throws, because the outer catch turns every error into a
     * message string. Success yields "OK " followed by the server time converted to the device's
     * zone. A missing header or a failed parse yields its own text.
     */
    suspend fun getFileLastModifiedDate(): String = withContext(Dispatchers.IO) {
        try {
            val remoteFileLister = RemoteFileLister(context)
            val client = remoteFileLister.createClient()
            val request = remoteFileLister.createRequest(fileUrl)

            client.newCall(request).execute().use { response ->
                val lastModifiedHeader = response. header ("Last-Modified")

                if (lastModifiedHeader != null ) {
                    try {
                        val inputFormat = SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                        // HTTP dates are written in GMT, so parsing in UTC gives the correct
                        // instant before it is reformatted below.
                        inputFormat. timeZone = TimeZone.getTimeZone ( "UTC")

                        val utcDate = inputFormat. parse (lastModifiedHeader)

                        if (utcDate != null ) {
                            // Writes in the device's default zone with the same pattern that
                            // compareDates and getLastUpdateDate use.
                            val outputFormat = SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.getDefault())
                            outputFormat.timeZone = TimeZone.getDefault()

                            "OK " + outputFormat.format(utcDate)
                        } else {
                            "Не удалось распарсить (null)"
                        }

                    } catch (e: ParseException) {
                        Log.w("DATE_PARSE", "Ошибка парсинга Last-Modified: $lastModifiedHeader", e)
                        "Ошибка парсинга даты"
                    }
                } else {
                    "Дата файла не указана"
                }
            }
        } catch (e: Exception) {
            "Ошибка: ${e.message}"
        }
    }

    /**
     * Each run updates the text and then posts itself again after 1000 ms, so calling this twice
     * starts two interleaved poll chains.
     */
    fun startProgressTracking() {
        handler.post(object : Runnable {
            override fun run() {
                updateProgressText()
                if (downloadId != -1L) {
                    // Polling repeats every 1000 ms for as long as a download id is set.
                    // stopProgressTracking resets it to -1, so no further poll is queued.
                    handler.postDelayed(this, 1000)
                }
            }
        })
    }

    private fun updateProgressText() {
        if (downloadId == -1L) {
            textView.text = "Загрузка не запущена"
            return
        }

        // Filters on the single tracked id, so the cursor holds at most one row.
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        try {
            if (cursor == null) {
                textView.text = "Ошибка: не удалось получить курсор загрузки"
                return
            }

            if (!cursor.moveToFirst()) {
                textView.text = "Загрузка не найдена в системе"
                return
            }

            // getColumnIndex returns -1 for a missing column. The code reports that and stops this
            // poll without throwing.
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex == -1) {
                textView.text = "Ошибка: не удалось получить статус загрузки"
                return
            }

            val status = cursor.getInt(statusIndex)

            // PAUSED, PENDING, RUNNING and unknown statuses only set text, so polling goes on.
            // Only SUCCESSFUL and FAILED stop it.
            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                    textView.text = "Загрузка приостановлена"
                }

                DownloadManager.STATUS_PENDING -> {
                    textView.text = "Ожидание загрузки..."
                }

                DownloadManager.STATUS_RUNNING -> {
                    val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)

                    if (totalSizeIndex != -1 && downloadedIndex != -1) {
                        val totalSize = cursor.getLong(totalSizeIndex)
                        val downloaded = cursor.getLong(downloadedIndex)

                        // Проверяем, что не делим на ноль
                        if (totalSize > 0) {
                            // Truncates toward zero. For example, 512000 of 2048000 bytes gives
                            // 25.0 and shows 25%, and 2047000 of 2048000 gives 99.95 and shows
                            // 99%.
                            val progress = (downloaded.toDouble() / totalSize * 100).toInt()
                            textView.text = "Скачивание: $progress%"
                        } else {
                            // Если размер неизвестен
                            textView.text = "Скачивание... (размер неизвестен)"
                        }
                    } else {
                        textView.text = "Скачивание..."
                    }
                }

                DownloadManager.STATUS_SUCCESSFUL -> {
                    // The first poll that sees STATUS_SUCCESSFUL stops the polling. The flag also
                    // keeps the text and click listener from being set twice.
                    if (!stopTracking) {
                        stopTracking = true
                        textView.text = "Загружено в\nDownload/${fileName},\nОткрыть проводник"
                        textView.setOnClickListener {
                            openDownloadDirectory()
                        }
                        // Clears downloadId, so the enclosing run in startProgressTracking sees -1
                        // after this returns and does not re-post.
                        stopProgressTracking()
                    }
                }

                DownloadManager.STATUS_FAILED -> {
                    val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                    val reason = if (reasonIndex != -1) {
                        // Shows DownloadManager's numeric reason code as is, without mapping it to
                        // a description.
                        cursor.getInt(reasonIndex).toString()
                    } else {
                        "неизвестная"
                    }
                    textView.text = "Ошибка загрузки (код: $reason)"
                    stopProgressTracking()
                }
                else -> {
                    textView.text = "Неизвестный статус ($status)"
                    Log.w("UpdateManager", "Неизвестный статус загрузки: $status, ID: $downloadId")
                }
            }

        } catch (e: SecurityException) {
            textView.text = "Ошибка доступа: недостаточно прав"
            Log.e("UpdateManager", "SecurityException", e)
        } catch (e: IllegalArgumentException) {
            textView.text = "Ошибка: неверный ID загрузки"
            Log.e("UpdateManager", "IllegalArgumentException", e)
        } catch (e: NullPointerException) {
            textView.text = "Ошибка: данные загрузки недоступны"
            Log.e("UpdateManager", "NullPointerException", e)
        } catch (e: SQLiteException) {
            textView.text = "Ошибка базы данных загрузки"
            Log.e("UpdateManager", "SQLiteException", e)
        } catch (e: Exception) {
            textView.text = "Неизвестная ошибка загрузки"
            Log.e("UpdateManager", "Unexpected exception", e)
        } finally {
            // Всегда закрываем курсор в блоке finally
            cursor?.close()
        }
    }

    private fun stopProgressTracking() {
        // Passing null removes every pending callback and message on this handler, not only the
        // progress poll.
        handler.removeCallbacksAndMessages(null)
        downloadId = -1
    }

    /**
     * Sends a HEAD request with 5-second connect and read timeouts. Status codes from 200 to 399
     * count as available. Any exception, including a timeout, gives false.
     */
    private fun isFileAvailable(url: String): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val responseCode = connection.responseCode
            responseCode in 200..399
        } catch (e: Exception) {
            false
        }
    }

    /**
     * lastUpdateTime is milliseconds since the epoch, formatted in the default zone in the pattern
     * compareDates expects. An unknown package gives an empty string.
     */
    fun getLastUpdateDate(): String {
        return try {
            val packageInfo= context.packageManager.getPackageInfo(context.packageName, 0)
            val lastUpdateTime = packageInfo.lastUpdateTime
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH)
            sdf.format(lastUpdateTime)
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    fun formatUpdateDate(timestamp: Long): String {
        // A zero timestamp is treated as unknown rather than shown as the epoch.
        if (timestamp == 0L) return "Неизвестно"

        val date = Date(timestamp)
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

        return format.format(date)
    }

    /**
     * Returns true only when the server date is strictly later. Both values have minute precision,
     * so two times in the same minute give false. Any parse failure also gives false.
     */
    fun compareDates(dateFileOnServer: String, lastUpdate: String): Boolean {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

        try {
            val dateFileOnServer = dateFormat.parse(dateFileOnServer)
                ?: throw IllegalArgumentException("Не удалось распарсить дату: $dateFileOnServer")

            val localDate = dateFormat.parse(lastUpdate)
                ?: throw IllegalArgumentException("Не удалось распарсить дату: $lastUpdate")

            // Сравниваем даты
            // after() возвращает true, если дата на сервере позже локальной
            return dateFileOnServer.after(localDate)

        } catch (e: Exception) {
            println("Ошибка при сравнении дат: ${e.message}")
            return false
        }
    }
    
    private fun getMimeType(): String {
        val mimeTypeMap = MimeTypeMap.getSingleton()
        // Takes the text after the last dot and lowercases it, giving an empty extension when the
        // name has no dot. An extension the map does not know falls back to
        // application/octet-stream.
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return mimeTypeMap.getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }
}
