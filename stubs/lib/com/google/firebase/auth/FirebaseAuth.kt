// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which the registry does not
// serve: a Google ID token credential signs a user in on this device, with no server behind it.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        require(credential.idToken.isNotEmpty()) { "An empty ID token cannot sign in" }
        val user = FirebaseUser("uid-" + Integer.toHexString(credential.idToken.hashCode()), credential.idToken)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }
    }
}
