/*
 * Reads and writes device contacts in the Android contacts provider, keyed by raw contact id.
 * insertContact creates a raw contact with no account. writeContactData adds one name row and one
 * work phone row for each number. updateContact deletes all data rows of the raw contact before
 * rewriting them, and getContactPhoneNumbers reads those rows back into a ContactData.
 */
package com.melrorel.shared.helpers

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import androidx.core.content.contentValuesOf

/**
 * A contact's display name and phone numbers.
 */
class ContactData(val contactName: String?, val contactNumbers: List<String>)

/**
 * contactId is a raw contact id, as insertContact gives it.
 */
fun contactExists(context: Context, contactId: String): Boolean =
    context.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
        "${RawContacts._ID} = ? AND ${RawContacts.DELETED} = 0", arrayOf(contactId), null)
        ?.use { it.count > 0 } ?: false

/**
 * Gives a null name and an empty list when the query returns no cursor or the raw contact has no
 * data rows.
 */
fun getContactPhoneNumbers(context: Context, contactId: String): ContactData {
    var name: String? = null
    val numbers = mutableListOf<String>()
    context.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1),
        "${Data.RAW_CONTACT_ID} = ?", arrayOf(contactId), null)?.use {
        while (it.moveToNext()) {
            when (it.getString(0)) {
                // If there are several name rows, the last one read wins.
                StructuredName.CONTENT_ITEM_TYPE -> name = it.getString(1)
                // DATA1 holds the number for phone rows, just as it holds the display name for
                // name rows.
                Phone.CONTENT_ITEM_TYPE -> numbers.add(it.getString(1))
            }
        }
    }
    return ContactData(name, numbers)
}

/**
 * Gives the new contact's id, or null when the provider refused it.
 */
fun insertContact(context: Context, contactName: String, contactNumbers: List<String>): String? {
    // A null account type and name make the raw contact local to the device.
    val uri = context.contentResolver.insert(RawContacts.CONTENT_URI,
        contentValuesOf(RawContacts.ACCOUNT_TYPE to null, RawContacts.ACCOUNT_NAME to null)) ?: return null
    // The last path segment of the new URI is the raw contact id.
    val contactId = ContentUris.parseId(uri).toString()
    writeContactData(context.contentResolver, contactId, contactName, contactNumbers)
    return contactId
}

/**
 * Replaces the contact's name and numbers; gives its id.
 */
fun updateContact(context: Context, contactId: String, contactName: String, contactNumbers: List<String>): String? {
    // Every data row of the raw contact is removed, whatever its kind, before the name and numbers
    // are written again.
    context.contentResolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID} = ?", arrayOf(contactId))
    writeContactData(context.contentResolver, contactId, contactName, contactNumbers)
    return contactId
}

private fun writeContactData(resolver: ContentResolver, contactId: String, contactName: String, contactNumbers: List<String>) {
    // contactId must parse as a Long, or toLong throws NumberFormatException.
    resolver.insert(Data.CONTENT_URI, contentValuesOf(Data.RAW_CONTACT_ID to contactId.toLong(),
        Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to contactName))
    // An empty list leaves the contact with only a name; a duplicate number is inserted once for
    // each time it appears.
    contactNumbers.forEach {
        resolver.insert(Data.CONTENT_URI, contentValuesOf(Data.RAW_CONTACT_ID to contactId.toLong(),
            Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to Phone.TYPE_WORK))
    }
}
