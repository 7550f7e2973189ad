package ru.pritemex.schedule.ui.components

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Reads the picked file whole into a "file" part, as the uploads send it.
internal fun uriPart(context: Context, uri: Uri): MultipartBody.Part {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("Не удалось прочитать файл")
    val body = bytes.toRequestBody(context.contentResolver.getType(uri)?.toMediaTypeOrNull())
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    return MultipartBody.Part.createFormData("file", name, body)
}
