/*
 * Room database that exposes the contact and contact-detail DAOs; clearContacts empties both
 * tables by calling each DAO's deleteAll in turn.
 */
package com.bravaren.manycam.data.contacts.db

import androidx.room.RoomDatabase
import dao.ContactDao
import dao.ContactDetailDao

abstract class ContactsDatabase : RoomDatabase() {


    abstract fun contactDao(): ContactDao

    abstract fun contactDetailDao(): ContactDetailDao

    fun clearContacts() {
        contactDao().deleteAll()
        contactDetailDao().deleteAll()
    }
}
