/*
 * Holds a reflective handle to Throwable.addSuppressed(Throwable), looked up once when the
 * companion is first initialised. The private constructor keeps the class from being instantiated.
 */
package app.util.compat

import java.lang.reflect.Method

abstract class SuppressedMethodLookup private constructor() {
    companion object {
        // Throwable.addSuppressed(Throwable), looked up reflectively; null when absent.
        @JvmField
        val addSuppressedMethod: Method?

        init {
            var addMethod: Method? = null
            val methods = Throwable::class.java.methods
            // Class.methods lists only public methods, inherited ones included, and the first
            // addSuppressed that takes exactly one Throwable is kept.
            for (method in methods) {
                if (method.name == "addSuppressed") {
                    val params = method.parameterTypes
                    if (params.size == 1 && params[0] == Throwable::class.java) {
                        addMethod = method
                        break
                    }
                }
            }
            addSuppressedMethod = addMethod
            for (method in methods) {
                if (method.name == "getSuppressed") {
                    break
                }
            }
        }
    }
}
