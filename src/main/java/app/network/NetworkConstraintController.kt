/*
 * Reports network constraints for work specs. isConstraintMet returns true for any required
 * network type other than NOT_REQUIRED. observeConstraints wraps networkRequestCoroutine in a
 * callbackFlow that emits ConstraintsState.
 */
package app.network

import android.net.ConnectivityManager
import app.constraints.ConstraintController
import app.spec.ServiceSpec
import app.work.Constraints
import app.work.NetworkType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@Suppress("DEPRECATION")
class NetworkConstraintController(
    val connectivityManager: ConnectivityManager
) : ConstraintController {

    override fun isConstraintMet(workSpec: ServiceSpec): Boolean {
        return workSpec.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED
    }

    override fun observeConstraints(constraints: Constraints): Flow<ConstraintsState> =
        callbackFlow { networkRequestCoroutine(constraints, this) }
}
