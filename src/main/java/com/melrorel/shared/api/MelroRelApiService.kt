/*
 * Declares the backend's HTTP endpoints as Retrofit methods and builds the single client they run
 * on. The companion assembles an OkHttp client and points Retrofit at a base URL, with Moshi for
 * JSON and a coroutine adapter for Deferred results. The client has an auth interceptor built from
 * the current token, a cookie jar, timeouts, then the connection and response interceptors.
 * Retrofit's generated implementation is stored in melroRelApi, where callers invoke endpoint
 * methods and await the returned Deferred. Changing the token goes through
 * configureMobileAuthToken, which rebuilds everything, because the token is copied into the
 * interceptor only when a client is built.
 */
package com.melrorel.shared.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.melrorel.shared.models.AccessPoint
import com.melrorel.shared.models.AnonymousAssessmentResult
import com.melrorel.shared.models.Assessment
import com.melrorel.shared.models.AssessmentResponse
import com.melrorel.shared.models.AssessmentResult
import com.melrorel.shared.models.AttachmentResponse
import com.melrorel.shared.models.BasicResponse
import com.melrorel.shared.models.BluetoothButton
import com.melrorel.shared.models.BusPin
import com.melrorel.shared.models.BusRoute
import com.melrorel.shared.models.BusStop
import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.CheckInParams
import com.melrorel.shared.models.ClaimTemperatureRequest
import com.melrorel.shared.models.ClaimTemperatureResponse
import com.melrorel.shared.models.ConfirmRegistrationParams
import com.melrorel.shared.models.CurrentSafetyPollingStatus
import com.melrorel.shared.models.EmergencyButtonModel
import com.melrorel.shared.models.GeofenceChecker
import com.melrorel.shared.models.GeofenceResponse
import com.melrorel.shared.models.GetChatRoomParams
import com.melrorel.shared.models.GetUserListIdsParams
import com.melrorel.shared.models.GuestResponse
import com.melrorel.shared.models.InstitutionFeatures
import com.melrorel.shared.models.InstitutionIdAsParam
import com.melrorel.shared.models.InstitutionSettings
import com.melrorel.shared.models.IsPollActive
import com.melrorel.shared.models.ListIdResponse
import com.melrorel.shared.models.MassNote
import com.melrorel.shared.models.MassNoteReceipt
import com.melrorel.shared.models.NotificationList
import com.melrorel.shared.models.PanicAttachments
import com.melrorel.shared.models.PointOfInterest
import com.melrorel.shared.models.ProfilePicUploadResponse
import com.melrorel.shared.models.RegistrationCheck
import com.melrorel.shared.models.RemoveEmergencyContactParams
import com.melrorel.shared.models.RequestAppParams
import com.melrorel.shared.models.RequestVerificationParams
import com.melrorel.shared.models.Resource
import com.melrorel.shared.models.SafetyContact
import com.melrorel.shared.models.SafetyMapPin
import com.melrorel.shared.models.SafetyTimer
import com.melrorel.shared.models.SafetyTimerResponse
import com.melrorel.shared.models.SetUserListParams
import com.melrorel.shared.models.Tip
import com.melrorel.shared.models.TipCategory
import com.melrorel.shared.models.Tracker
import com.melrorel.shared.models.UpdateAccountCheck
import com.melrorel.shared.models.User
import com.melrorel.shared.models.VerificationAttempt
import com.melrorel.shared.models.VerificationParams

import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import timber.log.Timber

/**
 * Retrofit endpoint definitions. Calls go through the shared instance in Factory.melroRelApi,
 * which is replaced whenever the client is rebuilt, so hold the property rather than a captured
 * reference.
 */
interface MelroRelApiService {
    companion object Factory {
        // lateInit : to use var or val shall be initialized before constructor of object
        lateinit var melroRelApi: MelroRelApiService
        /**
         * Read only by configureConnection. Assigning it directly leaves the current client
         * sending its old token until the next rebuild.
         */
        var mobileAuthToken: String? = null

        /**
         * Property initialisers and this block run in declaration order on first access to the
         * companion. mobileAuthToken is therefore still null here, so the first client always
         * sends an empty token.
         */
        init {
            // Timber.tag applies to the next log call only, which is the one inside
            // configureConnection.
            Timber.tag("API")
            melroRelApi = configureConnection()
            Timber.d("MelroRel API Initialized")
        }

        /**
         * Each call creates a fresh CookieManager, so a rebuilt client starts with no cookies and
         * does not carry over a session cookie set on the previous one.
         */
        private fun configureConnection(): MelroRelApiService {
            Timber.d("Creating retrofit client")
            val cookieManager = CookieManager()
            // ACCEPT_ALL stores cookies from any host, not only from the server that was
            // requested.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val cookieJar = JavaNetCookieJar(cookieManager)

            var okClient: OkHttpClient = OkHttpClient()
            // Application interceptors run in the order added, so the auth interceptor is
            // outermost and ResponseInterceptor sits closest to the network. The auth and
            // connection interceptors therefore see the 419/420 substitutes rather than the raw
            // reply. The token is captured as a String here, with null becoming "", so later
            // changes to mobileAuthToken never reach this interceptor. Connect and write give up
            // after 10 s, and a read after 30 s without data.
            var clientBuilder: OkHttpClient.Builder = okClient.newBuilder()
                    .addInterceptor(BasicAuthInterceptor("911Auth", mobileAuthToken ?: ""))
                    .cookieJar(cookieJar)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(ConnectionInterceptor())
                    .addInterceptor(ResponseInterceptor())


            var client = clientBuilder.build()


            // The base URL comes from the melrorel.api system property, read on every rebuild,
            // with a built-in default. Retrofit resolves paths beginning with "/" from the host
            // root and other paths relative to the base URL's path. The two path styles below
            // therefore agree only while the base URL has no path of its own.
            val retrofit = Retrofit.Builder()
                    .client(client)
                    .baseUrl(System.getProperty("melrorel.api", "https://api.campusalerts.example"))
                    .addConverterFactory(MoshiConverterFactory.create())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .build()

            // create returns a proxy that turns each annotated method below into a call on this
            // client.
            return retrofit.create(MelroRelApiService::class.java)
        }

        /**
         * Replaces melroRelApi, so calls already started keep using the old client and its
         * cookies.
         */
        fun configureMobileAuthToken(token: String){
            // The token must be stored before configureConnection runs, since the interceptor
            // reads it only during the build.
            mobileAuthToken = token
            melroRelApi = configureConnection()
        }
    }


    //////////////////////////GET Calls


    @GET("/Mobile/GetActiveEmergencyButtons")
    fun getActiveEmergencyButtons(): Deferred<Response<List<EmergencyButtonModel>>>

    /**
     * The coroutine adapter sends each request as soon as the method is called, not when the
     * Deferred is awaited. With a Response wrapper, any status code arrives as a completed
     * Response to be checked with isSuccessful, including 419 and 420 from ResponseInterceptor.
     */
    @GET("BusTracker/GetBusRoutes")
    fun getBusRoutesAsync(): Deferred<Response<List<BusRoute>>>

    /**
     * routeId is appended as a query parameter, e.g. 7 gives BusTracker/GetBusStops?routeId=7.
     */
    @GET("BusTracker/GetBusStops")
    fun getBusStopsAsync(@Query("routeId")routeId:Int): Deferred<Response<List<BusStop>>>

    @GET("BusTracker/GetBusLocations")
    fun getBusLocationsAsync(): Deferred<Response<List<BusPin>>>


    @GET("/Mobile/GetUserPointsOfInterest")
    fun getUserPointsOfInterestAsync(): Deferred<Response<List<PointOfInterest>>>

    @GET("Mobile/GetSafetyMapPins")
    fun getSafetyMapPinsAsync(): Deferred<Response<List<SafetyMapPin>>>


    @GET("Mobile/RetrieveMissedNotifications")
    fun getMissedNotifications(): Deferred<Response<List<MassNote>>>

    @GET("Mobile/GetUpdatedUserBySession")
    fun getUpdatedUserBySessionAsync(): Deferred<Response<User>>

    @GET("Mobile/GetContactList")
    fun getContactListAsync(): Deferred<Response<List<SafetyContact>>>

    @GET("Mobile/GetUserBySession")
    fun getUserBySessionAsync(): Deferred<Response<User>>

    @GET("Mobile/GetResources")
    fun getResourceListAsync(): Deferred<Response<List<Resource>>>

    @GET("Mobile/GetUniqueChats")
    fun getUniqueChatsAsync(): Deferred<Response<List<Chat>>>

    @GET("Mobile/GetNotificationLists")
    fun getNotificationListsAsync(
            @Query("institutionId")
            institutionId: Int): Deferred<Response<List<NotificationList>>>

    @GET("Mobile/GetTipCategories")
    fun getTipCategoriesAsync(): Deferred<Response<List<TipCategory>>>

    @GET("/Mobile/GetUserAssessment")
    fun getUserAssessmentAsync(): Deferred<Response<AssessmentResult>>

    @GET("/Mobile/GetAssessments")
    fun getAssessmentsAsync(): Deferred<Response<List<Assessment>>>

    /**
     * Both ids go into the query string, e.g. IsNoteActive?institutionId=3&sendNoteId=12.
     */
    @GET("Mobile/IsNoteActive")
    fun isPollActiveAsync(
            @Query("institutionId")
            institutionId: Int,
            @Query("sendNoteId")
            sendNoteId: Int): Deferred<Response<IsPollActive>>

    @GET("Mobile/GetInstitutionSettings")
    fun getInstitutionSettingsAsync(
            @Query("institutionId")
            institutionId: Int): Deferred<Response<InstitutionSettings>>
    /**
     * institutionIds is sent as one query value exactly as passed. Retrofit only URL-encodes it,
     * so the caller must build whatever list format the server reads.
     */
    @GET("Mobile/GetInstitutions")
    fun getInstitutionsAsync(
            @Query("institutionIds")
            institutionIds: String): Deferred<Response<List<InstitutionSettings>>>


    @GET("Mobile/GetUserAccessPoints")
    fun getUserAccessPointsAsync(): Deferred<Response<List<AccessPoint>>>

    /**
     * The email is URL-encoded into the query string, so characters such as + and @ are escaped.
     */
    @GET("Mobile/GetUserPollingStatus")
    fun getPollingResultAsync(
            @Query("sendNoteId")
            sendNoteId: Int,
            @Query("email")
            email: String): Deferred<Response<CurrentSafetyPollingStatus>>

    @GET("/Mobile/DoesUserHavePointsOfInterest")
    fun doesUserHavePointsOfInterestAsync(): Deferred<Response<BasicResponse>>



    ////////////////////////////////POST Calls


    @POST("Mobile/Verify")
    fun verifyAsync(@Body verificationParams: VerificationParams): Deferred<Response<VerificationAttempt>>

    /**
     * Without the Response wrapper the adapter yields the parsed body directly. Any non-2xx
     * status, including the 419 and 420 built by ResponseInterceptor, makes await throw an
     * HttpException.
     */
    @POST("Mobile/Tracker")
    fun updateTrackerAsync(@Body tracker: Tracker): Deferred<BasicResponse>


    /**
     * Same unwrapped form as updateTrackerAsync: a non-2xx status surfaces as an exception on
     * await, and a successful body is parsed as GetChatRoomParams.
     */
    @POST("Mobile/SubmitTip")
    fun submitTipAsync(@Body tip: Tip): Deferred<GetChatRoomParams>

    @POST("Mobile/CheckRegistrationDetails")
    fun checkRegistrationDetailsAsync(@Body user: User): Deferred<Response<RegistrationCheck>>

    @POST("Mobile/UpdateDeviceUser")
    fun updateDeviceUserAsync(@Body institutionIdParam: InstitutionIdAsParam): Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckUpdateAccountDetails")
    fun checkUpdateAccountDetailsAsync(@Body user: User): Deferred<Response<UpdateAccountCheck>>

    @POST("Mobile/UpdatePanicAttachments")
    fun updatePanicAttachments(@Body attachments: PanicAttachments): Deferred<Response<BasicResponse>>

    @POST("Mobile/RequestAppSettings")
    fun requestAppSettingsAsync(@Body institution: RequestAppParams): Deferred<Response<List<InstitutionFeatures>>>

    @POST("Mobile/RequestVerification")
    fun requestVerificationAsync(@Body requestParams: RequestVerificationParams): Deferred<Response<BasicResponse>>

    @POST("Mobile/VerifyUpdateAccount")
    fun verifyUpdateAccountAsync(@Body verificationParams: VerificationParams): Deferred<Response<VerificationAttempt>>


    @POST("Mobile/CheckForGeofence")
    fun checkForGeofenceAsync(@Body geofenceChecker: GeofenceChecker): Deferred<Response<GeofenceResponse>>

    @POST("Mobile/SetUserLists")
    fun setUserListsAsync(@Body setUserParams: SetUserListParams): Deferred<Response<BasicResponse>>

    @POST("Mobile/GetUserListIds")
    fun getUserListIdsAsync(@Body getUserParams: GetUserListIdsParams): Deferred<Response<ListIdResponse>>

    @POST("Mobile/ConfirmRegistration")
    fun confirmRegistrationAsync(@Body confirmParams: ConfirmRegistrationParams): Deferred<Response<User>>

    @POST("Mobile/AddEmergencyContact")
    fun addEmergencyContactAsync(@Body safetyContact: SafetyContact): Deferred<Response<SafetyContact>>

    @POST("Mobile/InsertAccessPoint")
    fun insertAccessPointAsync(@Body accessPoint: AccessPoint): Deferred<Response<BasicResponse>>

    @POST("Mobile/GetChatRoom")
    fun getChatRoomAsync(@Body chatRoom: GetChatRoomParams): Deferred<Response<List<Chat>>>

    @POST("/Mobile/SubmitAssessmentResult")
    fun submitAssessmentResultAsync(@Body assessmentResult: AssessmentResult): Deferred<Response<AssessmentResponse>>

    @POST("/Mobile/InsertPointOfInterest")
    fun insertPointOfInterest(@Body poi: PointOfInterest):Deferred<Response<BasicResponse>>

    @POST("/SelfAssessment/SubmitAnonymousAssessmentResult")
    fun submitAnonymousAssessmentResultAsync(@Body assessmentResult: AnonymousAssessmentResult): Deferred<Response<BasicResponse>>

    @POST("Mobile/Guest")
    fun verifyGuestCodeAsync(@Body verificationParams: VerificationParams): Deferred<Response<GuestResponse>>

    @POST("BluetoothButton/LinkButton")
    fun linkBluetoothButtonAsync(@Body button: BluetoothButton):Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/DeLinkButton")
    fun deLinkBluetoothButtonAsync(@Body button: BluetoothButton):Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/CheckIn")
    fun bluetoothCheckInAsync(@Body button: BluetoothButton):Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/UpdateNickname")
    fun updateBluetoothNicknameAsync(@Body button: BluetoothButton):Deferred<Response<BasicResponse>>

    @POST("/Temperature/ClaimTemperatureReading")
    fun claimTemperatureReadingAsync(@Body button: ClaimTemperatureRequest):Deferred<Response<ClaimTemperatureResponse>>

    @POST("/Status/ReceivedPushNote")
    fun receivedPushNoteAsync(@Body button: MassNoteReceipt):Deferred<Response<BasicResponse>>

    @POST("/Mobile/DeleteUserPointOfInterest")
    fun deletePointOfInterestAsync(@Body button: PointOfInterest):Deferred<Response<BasicResponse>>

    @POST("/Mobile/UpsertTemperatureResult")
    fun upsertTemperatureResultAsync(@Body button: AssessmentResult):Deferred<Response<AssessmentResponse>>

    @FormUrlEncoded
    @POST("Mobile/SetSecurePin")
    fun setSecurePinAsync(@Field("pin") pin: String): Deferred<Response<BasicResponse>>

    /**
     * The phone number travels as a form-encoded field in the same way as the pin above.
     */
    @FormUrlEncoded
    @POST("Mobile/SignInRequest")
    fun signInRequestAsync(@Field("phone") phone: String): Deferred<Response<BasicResponse>>


    @POST("Mobile/RemoveEmergencyContact")
    fun removeEmergencyContactAsync(@Body safetyContact: RemoveEmergencyContactParams): Deferred<Response<BasicResponse>>

    /**
     * Parts arrive already built, so each must carry its own name and content type. Every element
     * of attachments becomes its own part, followed by type.
     */
    @Multipart
    @POST("Mobile/UploadFiles")
    fun uploadFilesAsync(@Part attachments: List<MultipartBody.Part>, @Part type: MultipartBody.Part): Deferred<Response<AttachmentResponse>>

    @Multipart
    @POST("Mobile/UploadProfilePic")
    fun uploadProfilePicAsync(@Part profilePic: MultipartBody.Part): Deferred<Response<ProfilePicUploadResponse>>

    /**
     * Start, expire and end all post the same SafetyTimer model; only start returns a
     * SafetyTimerResponse.
     */
    @POST("Mobile/StartSafetyTimer")
    fun startSafetyTimerAsync(@Body timer: SafetyTimer): Deferred<Response<SafetyTimerResponse>>

    @POST("Mobile/ExpireSafetyTimer")
    fun expireSafetyTimerAsync(@Body timer: SafetyTimer): Deferred<Response<BasicResponse>>

    @POST("Mobile/EndSafetyTimer")
    fun endSafetyTimerAsync(@Body timer: SafetyTimer): Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckIn")
    fun mobileCheckIn(@Body timer: CheckInParams): Deferred<Response<BasicResponse>>

}
