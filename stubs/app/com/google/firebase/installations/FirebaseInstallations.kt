// Stand-in for Firebase Installations: d registers the installation (a new id) the first time and
// refreshes its auth token on every call.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    var id: String? = null
    var authToken: String? = null

    companion object {
        @JvmStatic
        fun d(installations: FirebaseInstallations) = synchronized(installations) {
            if (installations.id == null) installations.id = UUID.randomUUID().toString()
            installations.authToken = UUID.randomUUID().toString()
        }
    }
}
