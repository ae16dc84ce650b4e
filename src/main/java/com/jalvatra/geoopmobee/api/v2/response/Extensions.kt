/*
 * Maps API user records (User2) onto the legacy User entity, one at a time or as a list.
 * Timestamps are parsed with a single pattern that carries a zone offset. Missing status or
 * location data falls back to the current time, zero coordinates or blank strings.
 */
package com.jalvatra.geoopmobee.api.v2.response

import com.jalvatra.geoopmobee.api.v2.models.User
import org.joda.time.DateTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Stops at the first record whose timestamp fails to parse; the ParseException propagates and no
 * partial list is returned.
 */
@Throws(ParseException::class)
fun List<User2>.convertListToLegacyEntity(): List<User> {
    val list = ArrayList<User>()
    for (item in this) {
        list.add(item.convertToLegacyEntity())
    }
    return list
}

@Throws(ParseException::class)
fun User2.convertToLegacyEntity(): User {
    val user = User()

    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    // Only the first location is used; with none, the location time falls back to now and the
    // coordinates to 0.0.
    val theLocation = if(this.locations.isNotEmpty()) locations[0] else null

    val date = Date()
    date.time = (status?.timestamp?.let {
        dateFormat.parse(it)?.time
    } ?: DateTime.now().millis)

    val date2 = Date()
    date2.time = (theLocation?.let {
        // A location whose parse yields null gives epoch 0, unlike a missing status timestamp,
        // which yields the current time.
        dateFormat.parse(it.timestamp)?.time ?: 0L
    } ?: DateTime.now().millis)

    user.id = this.id
    user.firstName = this.firstName
    user.lastName = this.lastName
    user.companyName = this.companyName
    user.login = this.login
    user.mobile = this.mobile
    user.email = this.email
    user.colour = this.colour
    user.phone = this.phone
    user.position = ""
    user.level = ""
    user.active = this.active.toString()
    user.status = this.status?.message
    user.statusTime = date
    user.iphoneUser = ""
    user.image = this.avatarUrl
    user.time = date2
    user.role = this.role.name
    user.latitude = theLocation?.latitude ?: 0.0
    user.longitude = theLocation?.longitude ?: 0.0
    user.chargeRate = this.hourlyRate
    user.isAssignable = this.isAssignable
    user.updated = 0
    user.synchStatus = 0

    user.visits = ArrayList()

    return user
}
