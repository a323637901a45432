package app.types

import app.payloads.Payload

// Applies the queue's block to its cancel token.
internal class InvokeDelegate(private val queue: GattCommandQueue<Payload>) : Function0<Payload?> {
    /**
     * Reads the queue's block and token at call time, not at construction.
     */
    override fun invoke(): Payload? = queue.block.invoke(queue.cancelToken)
}
