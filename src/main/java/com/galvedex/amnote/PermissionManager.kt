/*
 * Checks that a server URL answers over HTTPS and asks the user for external storage read and
 * write access. verifyCertificate uses the client and request built by RemoteFileLister, runs the
 * call synchronously and turns every outcome into a Boolean, logging the reason under the SSLCheck
 * tag. setupPermissionReadWrite needs a context that is an Activity, because the permission
 * request is raised on it and the answer comes back there under REQUEST_WRITE_STORAGE.
 */
package com.galvedex.amnote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

class PermissionManager(private val context: Context) {
    
    companion object {
        /**
         * Request code to match in the Activity's onRequestPermissionsResult.
         */
        const val REQUEST_WRITE_STORAGE = 1001
    }
    
    /** Проверка SSL-сертификата сервера */
    fun verifyCertificate(fileUrl: String): Boolean {
        return try {
            val remoteFileLister = RemoteFileLister(context)
            val client = remoteFileLister.createClient()
            val request = remoteFileLister.createRequest(fileUrl)
            // execute() blocks the calling thread until the response arrives; on Android's main
            // thread the network call throws, and the final catch turns that into false.
            val response = client.newCall(request).execute()
            // use closes the response whichever branch returns.
            response.use {
                // Returns true only for status 200 to 299, so an error status counts as failure
                // even after a successful TLS handshake.
                if (it.isSuccessful) {
                    android.util.Log.d("SSLCheck",
                        "Сертификат валиден, ответ: ${it.code}"
                    )
                    true
                } else {
                    android.util.Log.w("SSLCheck",
                        "Неуспешный HTTP\u2011ответ: ${it.code} ${it.message}"
                    )
                    false
                }
            }
        } catch (e: SSLHandshakeException) {
            android.util.Log.e("SSLCheck",
                "Ошибка SSL\u2011рукопожатия: ${e.message}", e
            )
            false
        } catch (e: UnknownHostException) {
            android.util.Log.e("SSLCheck",
                "Неизвестный хост: ${e.message}", e
            )
            false
        } catch (e: SocketTimeoutException) {
            android.util.Log.e("SSLCheck",
                "Таймаут соединения: ${e.message}", e
            )
            false
        } catch (e: ConnectException) {
            android.util.Log.e("SSLCheck",
                "Ошибка подключения: ${e.message}", e
            )
            false
        } catch (e: Exception) {
            android.util.Log.e("SSLCheck",
                "Общая ошибка проверки сертификата: ${e.message}", e
            )
            false
        }
    }
    
    /** Показать сообщение о запрете разрешения */
    private fun showPermissionDeniedMessage() {
        Toast.makeText(context, "Разрешение необходимо для обновления", Toast.LENGTH_SHORT).show()
    }
    
    /** Запрос чтения/записи */
    fun setupPermissionReadWrite() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        
        // all stops at the first permission that is not granted.
        val allPermissionsGranted = permissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        
        // If either permission is missing, both are requested together; the call returns at once
        // and the answer arrives later in the Activity's callback.
        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(
                context as android.app.Activity,
                permissions,
                REQUEST_WRITE_STORAGE
            )
        }
    }
}
