/*
 * Manages the user's safety contacts through the server. onCreate styles the screen, wires the add
 * button and loads the list. Both adding and removing (through a row's icon) call the server and
 * then getContacts, which replaces every row with the contents of a fresh response. The emergency
 * color read in onCreate tints each row's remove icon.
 */
package com.melrorel.campusshield.registration

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.RemoveEmergencyContactParams
import com.melrorel.shared.models.SafetyContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Lists the user's safety contacts from the server, adds new ones and removes them. The list is
 * read again after every change.
 */
class SafetyContactsActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi
    /**
     * A default that onCreate replaces before getContacts first runs.
     */
    private var emergencyColor = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_contacts)

        val appColors = AppColors(this)
        emergencyColor = appColors.appColorEmergency
        findViewById<TextView>(R.id.titleSafetyContacts).setTextColor(Color.parseColor(appColors.appColorPrimary))
        findViewById<Button>(R.id.buttonAddContact).setBackgroundColor(Color.parseColor(appColors.appColorPrimary))
        findViewById<Button>(R.id.closeSafetyContacts).setOnClickListener { finish() }

        findViewById<Button>(R.id.buttonAddContact).setOnClickListener {
            val name = findViewById<EditText>(R.id.contactName)
            val phone = findViewById<EditText>(R.id.contactPhone)
            // A contact needs both a name and a number.
            if (name.text.isBlank() || phone.text.isBlank()) return@setOnClickListener
            // The text is sent as typed, without trimming; the blank check above only rejects
            // fields that are empty or all whitespace.
            val contact = SafetyContact(fullName = name.text.toString(), phone = phone.text.toString())
            GlobalScope.launch(Dispatchers.Main) {
                // A null result returns before the fields are cleared, so the user's input stays
                // for another try.
                ApiResultHandler().safeApiCall(
                    call = { apiService.addEmergencyContactAsync(contact).await() },
                    errorMessage = "Error adding contact"
                ) ?: return@launch
                name.setText("")
                phone.setText("")
                // The list is reloaded only after a successful add.
                getContacts()
            }
        }

        // The initial load, run once per onCreate.
        getContacts()
    }

    private fun getContacts() {
        GlobalScope.launch(Dispatchers.Main) {
            // A null response returns early and leaves the current rows as they are.
            val contacts = ApiResultHandler().safeApiCall(
                call = { apiService.getContactListAsync().await() },
                errorMessage = "Error getting contacts"
            ) ?: return@launch

            val contactList = findViewById<LinearLayout>(R.id.contactList)
            // Cleared before the rows are added, so repeated loads never show a contact twice.
            contactList.removeAllViews()
            for (contact in contacts) {
                val row = LayoutInflater.from(this@SafetyContactsActivity).inflate(R.layout.cell_with_icon, contactList, false)
                row.findViewById<TextView>(R.id.cellLabel).text = contact.fullName
                row.findViewById<TextView>(R.id.addressLabel).text = contact.phone
                val removeIcon = row.findViewById<TextView>(R.id.cellIcon)
                removeIcon.text = getString(R.string.fa_times)
                removeIcon.setTextColor(Color.parseColor(emergencyColor))
                removeIcon.setOnClickListener { removeContact(contact.id ?: 0) }
                contactList.addView(row)
            }
        }
    }

    private fun removeContact(id: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // The result is not checked. The list is reloaded either way, so the rows show the
            // server's state whether or not the removal succeeded.
            ApiResultHandler().safeApiCall(
                call = { apiService.removeEmergencyContactAsync(RemoveEmergencyContactParams(id)).await() },
                errorMessage = "Error removing contact"
            )
            getContacts()
        }
    }
}
