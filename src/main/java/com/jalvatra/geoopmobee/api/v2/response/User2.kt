/*
 * Holds a v2 user as Jackson reads it through the mutable properties, ignoring unknown keys at
 * every level. Primitives default to 0 or false and role to an empty Role when the reply omits
 * them.
 */
package com.jalvatra.geoopmobee.api.v2.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A staff member as the v2 users endpoint sends it; convertToLegacyEntity makes the stored User
 * from it. Timestamps are text such as "2024-05-01T10:00:00+0000".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class User2 {
    var id: Long = 0
    var firstName: String? = null
    var lastName: String? = null
    var companyName: String? = null
    var login: String? = null
    var mobile: String? = null
    var email: String? = null
    var colour: String? = null
    var phone: String? = null
    var active: Boolean = false
    var status: Status? = null
    var avatarUrl: String? = null
    /**
     * Defaults to an empty Role, so role.name can be read when the reply has no role.
     */
    var role: Role = Role()
    var hourlyRate: Float = 0f
    var isAssignable: Boolean = false
    /**
     * Empty rather than null when the reply has no locations.
     */
    var locations: List<Location> = emptyList()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Status {
        var message: String? = null
        var timestamp: String? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Role {
        var name: String? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Location {
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        var timestamp: String? = null
    }
}
