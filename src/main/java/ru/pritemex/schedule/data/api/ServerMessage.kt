package ru.pritemex.schedule.data.api

import com.squareup.moshi.Moshi
import retrofit2.HttpException
import ru.pritemex.schedule.data.model.ApiError

/** The server's "detail" when a failed call's body carries one, else the exception's message. */
fun Exception.serverMessage(): String? =
    (this as? HttpException)?.let { e ->
        runCatching {
            e.response()?.errorBody()?.string()?.let {
                Moshi.Builder().build().adapter(ApiError::class.java).fromJson(it)?.detail
            }
        }.getOrNull()
    } ?: message
