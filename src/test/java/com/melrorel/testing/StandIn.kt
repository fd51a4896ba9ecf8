package com.melrorel.testing

import android.content.Context
import android.os.Looper
import com.melrorel.campusshield.R
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.User
import com.melrorel.standin.StandInServer
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server for tests, started once per Robolectric sandbox on first use. Each use points
 * the JVM-wide settings melrorel.api and melrorel.hub at this sandbox's server, rebuilding the app's
 * API client when they pointed elsewhere (a test class with its own @Config gets its own sandbox).
 */
object StandIn {
    private val started: StandInServer by lazy { StandInServer().start() }

    val server: StandInServer
        get() = started.also {
            if (System.getProperty("melrorel.api") != it.baseUrl) {
                System.setProperty("melrorel.api", it.baseUrl)
                System.setProperty("melrorel.hub", it.baseUrl)
                MelroRelApiService.configureMobileAuthToken(MelroRelApiService.mobileAuthToken ?: "")
            }
        }

    /** A new user of the institution, known to the server only (no shared state with other tests). */
    fun newUser(institutionId: Int = 1): User = server.addUser(institutionId)

    /** Signs [user] in as the app does after verification: its preferences, then the client's token. */
    fun signIn(user: User = newUser(), securePin: String? = "1234"): User {
        val app = RuntimeEnvironment.getApplication()
        val institution = server.institution(user.institutionId)
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.mobile_auth_token), user.mobileAuthToken)
            .putInt(app.getString(R.string.user_id), user.id)
            .putString(app.getString(R.string.uuid), user.uuid)
            .putString(app.getString(R.string.full_name), user.fullName)
            .putString(app.getString(R.string.email), user.email)
            .putString(app.getString(R.string.phone), user.phone)
            .putInt(app.getString(R.string.institution_id), user.institutionId)
            .putBoolean(app.getString(R.string.is_logged_in), true)
            .putString(app.getString(R.string.secure_pin), securePin)
            .putString(app.getString(R.string.institution_settings), institution?.let { Store().serializeInstitutionSettings(it.settings) })
            .putString(app.getString(R.string.institution_features), institution?.let { Store().serializeInstitutionFeatures(it.features) })
            .commit()
        if (securePin != null) synchronized(server) { server.pins[user.id] = securePin }
        MelroRelApiService.configureMobileAuthToken(user.mobileAuthToken ?: "")
        return user
    }
}

/** Runs the main looper's due tasks and sleeps 20 ms at a time until [condition] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    if (!condition()) throw AssertionError("Condition not met within $timeoutMs ms")
}

/**
 * What reached an uncaught-exception handler, as a crash would on a device, while [block] ran and
 * then until one came or [waitMs] passed.
 */
fun crashes(waitMs: Long = 2000, block: () -> Unit): List<Throwable> {
    val seen = Collections.synchronizedList(mutableListOf<Throwable>())
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
    try {
        block()
        runCatching { waitFor(waitMs) { seen.isNotEmpty() } }
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(before)
    }
    return seen.toList()
}
