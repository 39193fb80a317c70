// Stand-in for Firebase Auth's sign-in result (see FirebaseAuth.kt).
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
