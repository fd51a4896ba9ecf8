/*
 * Registers a new account or a guest. onCreate sets up the phone field, loads the offered
 * institutions into a list shared with InstitutionAdapter, and wires the buttons. register runs
 * its checks in order and stops at the first failure with a snackbar: phone format, required
 * fields, the server's check of the details, then the verification request. Only after both server
 * calls succeed does it save the name (and, for non-guests, the institution) and open the next
 * screen with the phone, email and account flags.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.lamudi.phonefield.PhoneEditText
import com.melrorel.campusshield.INSTITUTION_IDS
import com.melrorel.campusshield.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.getCountryIso
import com.melrorel.shared.models.InstitutionSettings
import com.melrorel.shared.models.RequestVerificationParams
import com.melrorel.shared.models.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * New account: name, email, phone and the institution to join. Register checks the details,
 * asks the server for a code and opens VerificationActivity; the guest button takes the same
 * steps but goes through GuestActivity, whose code picks the institution.
 */
class RegistrationActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi

    /**
     * Read once from the launching intent. It relabels the register button and is forwarded to
     * SignInActivity.
     */
    private var isAccountVerification = false

    /**
     * Filled by the load in onCreate and read by register, which takes the selection flag from
     * these same objects.
     */
    private val institutions = mutableListOf<InstitutionSettings>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        isAccountVerification = intent.getBooleanExtra("isAccountVerification", false)
        if (isAccountVerification) {
            findViewById<Button>(R.id.buttonRegister).text = getString(R.string.verify_account)
        }

        val phone = findViewById<PhoneEditText>(R.id.phone)
        // Sets the picker's default country from the device through getCountryIso.
        phone.setDefaultCountry(applicationContext.getCountryIso())
        phone.setHint(R.string.hint_phone)

        val institutionList = findViewById<RecyclerView>(R.id.institutionList)
        institutionList.layoutManager = LinearLayoutManager(this)
        institutionList.adapter = InstitutionAdapter(institutions)

        // A blank INSTITUTION_IDS asks for every institution the server offers.
        GlobalScope.launch(Dispatchers.Main) {
            val offered = ApiResultHandler().safeApiCall(
                    call = { apiService.getInstitutionsAsync(INSTITUTION_IDS).await() },
                    errorMessage = "Error Getting Institutions"
            )
            // A null result adds nothing and leaves the list empty.
            institutions.addAll(offered.orEmpty())
            institutionList.adapter?.notifyDataSetChanged()
        }

        // register is a suspend function, so each button launches it in a main-thread coroutine,
        // passing its own guest flag.
        findViewById<Button>(R.id.buttonRegister).setOnClickListener { view ->
            GlobalScope.launch(Dispatchers.Main) { register(view, false) }
        }
        findViewById<Button>(R.id.buttonGuest).setOnClickListener { view ->
            GlobalScope.launch(Dispatchers.Main) { register(view, true) }
        }
        findViewById<Button>(R.id.buttonGoToSignIn).setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java)
                    .putExtra("isAccountVerification", isAccountVerification))
        }
    }

    private suspend fun register(view: View, isGuest: Boolean) {
        val fullName = findViewById<EditText>(R.id.fullName).text.toString().trim()
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        val phoneField = findViewById<PhoneEditText>(R.id.phone)
        // The first selected institution is used, and no selection gives 0. Example: a guest with
        // nothing selected passes the check below and sends institutionId 0 to the server check.
        val institutionId = institutions.firstOrNull { it.isSelectedForRegistration }?.institutionId ?: 0

        // The phone is checked before the other fields, so an invalid phone is reported even when
        // the name or email is also missing.
        if (!phoneField.isValid) {
            showError(view, getString(R.string.registration_error_invalid_phone))
            return
        }
        // A guest has no institution yet; GuestActivity stores the one its code belongs to.
        if (fullName.isEmpty() || email.isEmpty() || (institutionId == 0 && !isGuest)) {
            showError(view, getString(R.string.registration_error_details))
            return
        }
        // Read only after the phone has passed validation.
        val phone = phoneField.phoneNumber

        // Verification is requested only after the server accepts these details.
        val check = ApiResultHandler().safeApiCall(
                call = { apiService.checkRegistrationDetailsAsync(User(fullName, email, phone, institutionId)).await() },
                errorMessage = "Error Checking Registration Details"
        )
        if (check?.success != true) {
            // The server's own message is preferred; without one, the generic details error is
            // shown.
            showError(view, check?.message ?: getString(R.string.registration_error_details))
            return
        }

        val request = ApiResultHandler().safeApiCall(
                call = { apiService.requestVerificationAsync(RequestVerificationParams(phone, email)).await() },
                errorMessage = "Error Requesting Verification"
        )
        if (request?.success != true) {
            showError(view, request?.message ?: getString(R.string.registration_error_details))
            return
        }

        // VerificationActivity reads the name and the institution back from the preferences,
        // where the guest code also leaves its institution.
        with(getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()) {
            putString(getString(R.string.full_name), fullName)
            if (!isGuest) putInt(getString(R.string.institution_id), institutionId)
            apply()
        }

        // Both paths get the same extras; only the target screen differs.
        val next = if (isGuest) GuestActivity::class.java else VerificationActivity::class.java
        startActivity(Intent(this, next).apply {
            putExtra("newAccount", true)
            putExtra("isGuest", isGuest)
            // Registration always starts with phone verification and is marked as a new account,
            // not a sign-in.
            putExtra("verificationType", "phone")
            putExtra("isSignIn", false)
            putExtra("phoneNumber", phone)
            putExtra("email", email)
        })
    }

    private fun showError(view: View, message: String) {
        // Anchored to the tapped button's view, and the snackbar finds its parent from there.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }
}
