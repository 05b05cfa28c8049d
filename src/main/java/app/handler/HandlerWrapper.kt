package app.handler

import android.os.Handler

/**
 * A handler kept together with the name it is known by.
 */
sealed class BaseHandlerWrapper

/**
 * [invokeImmediately] tells whether work already on the handler's looper runs in place.
 */
class HandlerWrapper(val handler: Handler, val name: String?, val invokeImmediately: Boolean) :
    BaseHandlerWrapper()
