// Stand-in for Firebase Auth's credential (see FirebaseAuth.kt): a Google ID token.
package com.google.firebase.auth

class AuthCredential(internal val idToken: String)
