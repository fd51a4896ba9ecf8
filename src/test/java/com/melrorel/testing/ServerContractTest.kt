package com.melrorel.testing

import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.GeofenceChecker
import com.melrorel.shared.models.GetChatRoomParams
import com.melrorel.shared.models.SafetyContact
import com.melrorel.shared.models.SafetyTimer
import com.melrorel.shared.models.Tip
import com.melrorel.shared.models.VerificationParams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own API client against the stand-in, as the jobs use it. */
@RunWith(RobolectricTestRunner::class)
class ServerContractTest {
    private val server = StandIn.server
    private val api get() = MelroRelApiService.melroRelApi

    private fun verification(code: String) = VerificationParams("phone", code, true, "CampusShield", "4.0.26", null,
            "Android", "35", "robolectric", null, null, null, "device", "com.campus_shield", false)

    @Test
    fun signedInUserPostsAndReadsBack() = runBlocking {
        val user = StandIn.signIn()
        assertEquals("Northfield College", api.getInstitutionSettingsAsync(1).await().body()!!.institutionName)

        val added = api.addEmergencyContactAsync(SafetyContact(fullName = "Cy Reed", phone = "5550142")).await().body()!!
        assertEquals(listOf(added), api.getContactListAsync().await().body())

        val timerId = api.startSafetyTimerAsync(SafetyTimer(title = "Walk", contactIds = "${added.id}", durationMinutes = 15)).await().body()!!.id
        assertTrue(api.endSafetyTimerAsync(SafetyTimer(id = timerId)).await().body()!!.success)
        assertEquals("ended", synchronized(server) { server.timers.single { it.timer.id == timerId }.state })

        val tip = Tip(user.fullName, user.email, user.phone, user.id, 1, null, null, "", "Broken lock", "", 12,
                "Vandalism", true, false, user.mobileAuthToken!!)
        val session = api.submitTipAsync(tip).await().sessionId!!
        assertEquals(emptyList<Any>(), api.getChatRoomAsync(GetChatRoomParams(session)).await().body())
        assertEquals(12, synchronized(server) { server.tips.last().categoryId })

        assertTrue(api.checkForGeofenceAsync(GeofenceChecker(1, 40.001f, -75.001f)).await().body()!!.success)
        assertFalse(api.checkForGeofenceAsync(GeofenceChecker(1, 0f, 0f)).await().body()!!.success)
    }

    @Test
    fun signInCodeIsSingleUseAndTokenGuardsUserCalls() = runBlocking {
        MelroRelApiService.configureMobileAuthToken("")
        assertNull(ApiResultHandler().safeApiCall(call = { api.getContactListAsync().await() }, errorMessage = "no user"))
        assertFalse(api.signInRequestAsync("+15550000000").await().body()!!.success)

        val user = StandIn.newUser()
        assertTrue(api.signInRequestAsync(user.phone).await().body()!!.success)
        val code = server.lastCode(user.phone)!!
        val wrong = ((code.toInt() + 1) % 1000000).toString().padStart(6, '0')
        assertFalse(api.verifyAsync(verification(wrong)).await().body()!!.success)
        assertEquals(user.mobileAuthToken, api.verifyAsync(verification(code)).await().body()!!.user!!.mobileAuthToken)
        assertFalse(api.verifyAsync(verification(code)).await().body()!!.success)
    }
}
