package coroutine.start

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState

/**
 * Runs in the calling thread up to the first suspension, without the dispatcher.
 */
public fun <T> (suspend () -> T).startCoroutineUnintercepted(completion: Continuation<T>) {
    val result = try {
        startCoroutineUninterceptedOrReturn(completion)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the completion itself later.
    if (result !== COROUTINE_SUSPENDED) completion.resumeWith(Result.success(result as T))
}

internal fun <R, T> (suspend (R) -> T).startCoroutineUnintercepted(receiver: R, completion: Continuation<T>) {
    val result = try {
        startCoroutineUninterceptedOrReturn(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        completion.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> ScopeCoroutine<T>.startCoroutineUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapped so a failure goes through makeCompletingOnce like a normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val state = makeCompletingOnce(result)
    // Children still running: report suspension and let the scope finish later. Otherwise return
    // the value or throw its cause.
    return if (state === COMPLETING_WAITING_CHILDREN) {
        COROUTINE_SUSPENDED
    } else {
        if (state is CompletedExceptionally) {
            throw state.cause
        } else {
            state.unboxState()
        }
    }
}
