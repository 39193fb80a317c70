/*
 * Refreshing only re-runs the fragment's Google sign-in flow.
 */
package app.ai

class Refresher(private val owner: HomeFragment) {

    suspend fun run() {

        owner.runGoogleSignIn()
    }

}
