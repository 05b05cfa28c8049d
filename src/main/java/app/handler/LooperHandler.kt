/*
 * Builds Handler instances for a Looper, preferring asynchronous handlers, whose messages skip
 * synchronization barriers, and at load time wraps one for the main looper.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Any exception while creating the main-looper handler or its wrapper leaves this null instead of
 * failing file initialization.
 */
private val handlerResult: BaseHandlerWrapper? = runCatching {
    HandlerWrapper(createHandler(Looper.getMainLooper(), true), null, false)
}.getOrNull()

fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        // API 28 and newer expose the static createAsync factory, which is called here by
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.run {
                getDeclaredMethod("createAsync", Looper::class.java).invoke(
                    null,
                    looper
                ) as Handler
            }
        }
        // On older versions the hidden constructor's third argument true requests async. Only
        // NoSuchMethodException falls through to the plain handler; other reflection errors
        // propagate.
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType!!
            )
            return constructor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
        }
    }
    return Handler(looper)
}
