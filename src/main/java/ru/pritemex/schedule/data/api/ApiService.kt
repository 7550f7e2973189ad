/*
 * Declares the server's HTTP API as a Retrofit interface of suspend functions; Retrofit generates
 * the implementation, which NetworkModule builds and hands out. Every path is relative, so it
 * resolves against the base URL that NetworkModule reads from SessionStore. Request and response
 * types are turned into JSON by the Moshi converter set up there, while file uploads go as
 * multipart forms built by the caller. No endpoint declares an Authorization header; the
 * interceptor in NetworkModule adds it to each call when a token is stored.
 */
package ru.pritemex.schedule.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import ru.pritemex.schedule.data.model.AppNotificationOut
import ru.pritemex.schedule.data.model.BrandOut
import ru.pritemex.schedule.data.model.BroadcastRequest
import ru.pritemex.schedule.data.model.ConnectionStatsOut
import ru.pritemex.schedule.data.model.FcmTokenRequest
import ru.pritemex.schedule.data.model.GroupClassTeacherUpdate
import ru.pritemex.schedule.data.model.GroupCreate
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.GroupPortalUpdate
import ru.pritemex.schedule.data.model.ImportResult
import ru.pritemex.schedule.data.model.LoginRequest
import ru.pritemex.schedule.data.model.MessageOut
import ru.pritemex.schedule.data.model.PracticeDigestOut
import ru.pritemex.schedule.data.model.PracticePeriodCreate
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.ScheduleDayOut
import ru.pritemex.schedule.data.model.ScheduleLookupOut
import ru.pritemex.schedule.data.model.SubstitutionImportPreview
import ru.pritemex.schedule.data.model.SubstitutionOut
import ru.pritemex.schedule.data.model.TeacherCreate
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.TicketCreate
import ru.pritemex.schedule.data.model.TicketOut
import ru.pritemex.schedule.data.model.TicketStatusUpdate
import ru.pritemex.schedule.data.model.TokenResponse
import ru.pritemex.schedule.data.model.UserCreate
import ru.pritemex.schedule.data.model.UserOut

interface ApiService {

    /**
     * When no token is stored yet, the interceptor leaves the request untouched, so the login call
     * goes out with no Authorization header.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): TokenResponse

    /**
     * Works only once a token is stored, since the interceptor's Bearer header is the only
     * credential sent.
     */
    @GET("auth/me")
    suspend fun me(): UserOut

    @POST("devices/fcm-token")
    suspend fun registerFcm(@Body body: FcmTokenRequest): MessageOut

    /**
     * The limit query is always sent, as 20 when the caller passes nothing.
     */
    @GET("notifications/mine")
    suspend fun myNotifications(@Query("limit") limit: Int = 20): List<AppNotificationOut>

    // — schedule —
    @GET("schedule/today")
    suspend fun scheduleToday(@Query("date") date: String? = null): ScheduleDayOut

    /**
     * Retrofit skips null query values, so scheduleView() with no arguments sends a bare request,
     * and scheduleView(groupId = 5) sends only group_id=5.
     */
    @GET("schedule/view")
    suspend fun scheduleView(
        @Query("date") date: String? = null,
        @Query("group_id") groupId: Int? = null,
        @Query("teacher_id") teacherId: Int? = null,
    ): ScheduleDayOut

    @GET("schedule/substitutions")
    suspend fun scheduleSubstitutions(@Query("date") date: String? = null): List<SubstitutionOut>

    /**
     * Unlike the date filters, the search text is required, so the q parameter is present on every
     * call.
     */
    @GET("schedule/lookup")
    suspend fun scheduleLookup(@Query("q") query: String): ScheduleLookupOut

    @GET("schedule/practice")
    suspend fun practiceDigest(@Query("date") date: String? = null): PracticeDigestOut

    @GET("schedule/supervised")
    suspend fun supervisedGroups(): List<GroupOut>

    // — tickets —
    @GET("tickets/inbox")
    suspend fun ticketsInbox(): List<TicketOut>

    @POST("tickets")
    suspend fun createTicket(@Body body: TicketCreate): TicketOut

    /**
     * Retrofit URL-encodes id into the path, so id 7 with a status body becomes PATCH tickets/7.
     */
    @PATCH("tickets/{id}")
    suspend fun updateTicket(
        @Path("id") id: Int,
        @Body body: TicketStatusUpdate,
    ): TicketOut

    // — admin: import —
    @Multipart
    @POST("admin/schedule/import")
    suspend fun importSchedule(@Part file: MultipartBody.Part): ImportResult

    /**
     * The part has no name in the annotation because a MultipartBody.Part carries its own form
     * field name and file name, which the caller sets when building it.
     */
    @Multipart
    @POST("admin/users/import")
    suspend fun importUsers(@Part file: MultipartBody.Part): ImportResult

    // — admin: brand —
    @GET("admin/brand")
    suspend fun getBrand(): BrandOut

    @Multipart
    @POST("admin/brand/logo")
    suspend fun uploadLogo(@Part file: MultipartBody.Part): BrandOut

    // — admin: groups —
    @GET("admin/groups")
    suspend fun listGroups(): List<GroupOut>

    @POST("admin/groups")
    suspend fun createGroup(@Body body: GroupCreate): GroupOut

    @PATCH("admin/groups/{id}/class-teacher")
    suspend fun setClassTeacher(
        @Path("id") id: Int,
        @Body body: GroupClassTeacherUpdate,
    ): GroupOut

    @PATCH("admin/groups/{id}/portal")
    suspend fun setGroupPortal(
        @Path("id") id: Int,
        @Body body: GroupPortalUpdate,
    ): GroupOut

    // — admin: teachers —
    @GET("admin/teachers")
    suspend fun listTeachers(): List<TeacherOut>

    @POST("admin/teachers")
    suspend fun createTeacher(@Body body: TeacherCreate): TeacherOut

    // — admin: users —
    @GET("admin/users")
    suspend fun listUsers(): List<UserOut>

    @POST("admin/users")
    suspend fun createUser(@Body body: UserCreate): UserOut

    @PATCH("admin/users/{id}")
    suspend fun updateUser(@Path("id") id: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): UserOut

    @DELETE("admin/users/{id}")
    suspend fun deleteUser(@Path("id") id: Int): MessageOut

    // — admin: practice —
    @GET("admin/practice")
    suspend fun listPractice(): List<PracticePeriodOut>

    @POST("admin/practice")
    suspend fun createPractice(@Body body: PracticePeriodCreate): PracticePeriodOut

    @DELETE("admin/practice/{id}")
    suspend fun deletePractice(@Path("id") id: Int): MessageOut

    // — dispatcher: substitutions —
    @Multipart
    @POST("dispatcher/substitutions/import")
    suspend fun importSubstitutions(
        @Part file: MultipartBody.Part,
        @Part("target_date") targetDate: RequestBody? = null,
    ): ImportResult

    /**
     * Takes the same multipart form as the import call but returns a preview type. Retrofit omits
     * a null part, so leaving targetDate null sends the file alone.
     */
    @Multipart
    @POST("dispatcher/substitutions/preview")
    suspend fun previewSubstitutions(
        @Part file: MultipartBody.Part,
        @Part("target_date") targetDate: RequestBody? = null,
    ): SubstitutionImportPreview

    /**
     * This filter's query key is day, not the date key the schedule endpoints use.
     */
    @GET("dispatcher/substitutions")
    suspend fun listDispatcherSubstitutions(@Query("day") day: String? = null): List<SubstitutionOut>

    // — admin: stats & broadcast —
    @GET("admin/stats/connections")
    suspend fun connectionStats(): ConnectionStatsOut

    /**
     * Returns only a MessageOut, so the caller gets a confirmation rather than any per-recipient
     * result.
     */
    @POST("admin/broadcast")
    suspend fun broadcast(@Body body: BroadcastRequest): MessageOut
}
