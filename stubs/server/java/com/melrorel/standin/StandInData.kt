// Stand-in: the seed data of the stand-in server that replaces the app's HTTP API and SignalR hub
// in tests and local runs. Read from stubs/server/standin-data.json with the app's own models.
package com.melrorel.standin

import com.melrorel.shared.models.Assessment
import com.melrorel.shared.models.BusRoute
import com.melrorel.shared.models.BusStop
import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.EmergencyButtonModel
import com.melrorel.shared.models.InstitutionFeatures
import com.melrorel.shared.models.InstitutionSettings
import com.melrorel.shared.models.MassNote
import com.melrorel.shared.models.Resource
import com.melrorel.shared.models.SafetyMapPin
import com.melrorel.shared.models.TipCategory
import com.melrorel.shared.models.User

class StandInData(
    val institutions: List<InstitutionData> = emptyList(),
    /** Seeded users; `mobileAuthToken` is the token their calls carry. */
    val users: List<User> = emptyList(),
    /** Temperature readings by the code a scanner would read, in degrees Fahrenheit. */
    val temperatureReadings: Map<String, Double> = emptyMap(),
    /** Readings below this pass. */
    val temperatureLimit: Double = 100.4,
    /** Chat history of seeded sessions; the session belongs to the chat's `userId`. */
    val chats: List<Chat> = emptyList()
)

class InstitutionData(
    val settings: InstitutionSettings = InstitutionSettings(),
    /** The code a guest types in GuestActivity. */
    val guestCode: String? = null,
    /** No geofence: every panic of this institution is accepted. */
    val geofence: Geofence? = null,
    val features: List<InstitutionFeatures> = emptyList(),
    val tipCategories: List<TipCategory> = emptyList(),
    val resources: List<Resource> = emptyList(),
    val busRoutes: List<BusRoute> = emptyList(),
    val busStops: List<BusStop> = emptyList(),
    val safetyMapPins: List<SafetyMapPin> = emptyList(),
    val emergencyButtons: List<EmergencyButtonModel> = emptyList(),
    val assessments: List<Assessment> = emptyList(),
    val assessmentRule: AssessmentRule = AssessmentRule(),
    val massNotes: List<MassNote> = emptyList(),
    val polls: List<Poll> = emptyList()
)

/** A circle: a point lies inside when its great-circle distance to the center is at most the radius. */
class Geofence(val latitude: Double = 0.0, val longitude: Double = 0.0, val radiusMeters: Double = 0.0) {
    fun holds(lat: Double, lng: Double): Boolean {
        val r = 6371000.0
        val dLat = Math.toRadians(lat - latitude)
        val dLng = Math.toRadians(lng - longitude)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 2 * r * Math.asin(Math.sqrt(a)) <= radiusMeters
    }
}

/** An assessment passes when every answer equals `passingAnswer`: a badge for `badgeHours`, else a lockout. */
class AssessmentRule(
    val passingAnswer: Boolean = false,
    val badgeHours: Int = 24,
    val requiresTemperature: Boolean = false,
    val privacyLevel: String? = null
)

/** A safety poll: whether it is still open, and each answering user's status by email. */
class Poll(val sendNoteId: Int = 0, var active: Boolean = true, val statuses: MutableMap<String, String> = mutableMapOf())
