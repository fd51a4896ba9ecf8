// Stand-in for the lamudi phone field, which no registry here serves: a plain EditText with only
// the members the app calls. Validity and E.164 formatting come from libphonenumber.
package com.lamudi.phonefield

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private val util = PhoneNumberUtil.getInstance()
    private var defaultCountry = "US"

    fun setDefaultCountry(iso: String) {
        defaultCountry = iso.uppercase()
    }

    /** The number in E.164 form, or the raw input when it cannot be parsed. */
    val phoneNumber: String
        get() = try {
            util.format(util.parse(text.toString(), defaultCountry), PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            text.toString()
        }

    val isValid: Boolean
        get() = try {
            util.isValidNumber(util.parse(text.toString(), defaultCountry))
        } catch (e: NumberParseException) {
            false
        }
}
