/*
 * Single-producer single-consumer ring whose slots are the atomic array itself, where a null slot
 * means free. Each growing long index is masked with length minus one to pick a slot. Only one
 * thread may call offer and only one may call poll: the producer owns producerIndex and
 * producerLookAhead, and the consumer owns consumerIndex.
 */
package queues;

import androidx.annotation.Nullable;
import app.profile.YesNoOptions;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A single-producer single-consumer queue backed by a pre-allocated power-of-two array.
 *
 */
public final class SpscArrayQueue<E> extends AtomicReferenceArray<E> implements ConsumableQueue<E>
{
    private static final Integer MAX_LOOKAHEAD_STEP = Integer.getInteger("jctools.spsc.max.lookahead.step", 4096);
    final int mask;
    final AtomicLong producerIndex;
    long producerLookAhead;
    final AtomicLong consumerIndex;
    final int lookAheadStep;

    public SpscArrayQueue(final int requestedCapacity)
    {
        super(YesNoOptions.nextPowerOfTwo(requestedCapacity));
        mask = length() - 1;
        producerIndex = new AtomicLong();
        consumerIndex = new AtomicLong();
        // Probe distance used by offer, for example 25 for a requested capacity of 100, capped by
        // the system property (default 4096).
        lookAheadStep = Math.min(requestedCapacity / 4, MAX_LOOKAHEAD_STEP);
    }

    @Override
    public @Nullable E poll()
    {
        final long currConsumerIndex = consumerIndex.get();
        final int offset = (int) (currConsumerIndex) & mask;

        final E e = get(offset);

        if (e == null)
        {
            return null;
        }

        // The index is advanced first and the slot is then nulled, which frees it for the
        // producer's null check.
        consumerIndex.lazySet(currConsumerIndex + 1);
        lazySet(offset, null);
        return e;
    }

    @Override
    public boolean offer(final E e)
    {
        Objects.requireNonNull(e, "Null is not a valid element");
        // local load of field to avoid repeated loads after volatile reads
        final int currMask = mask;
        final long currPIndex = producerIndex.get();
        final int offset = (int) (currPIndex) & currMask;
        if (currPIndex >= producerLookAhead)
        {
            // A free slot further ahead lets the following offers skip the per-slot check
            final long newLookAheadIndex = currPIndex + lookAheadStep;
            // The consumer empties slots in index order, so a free slot lookAheadStep ahead means
            // every slot up to it is also free. Offers below that index then skip this check.
            if (get( currMask & (int) newLookAheadIndex ) == null)
            {
                producerLookAhead = newLookAheadIndex;
            }
            else if (get(offset) != null)
            {
                return false;
            }
        }

        lazySet(offset, e);
        producerIndex.lazySet(currPIndex + 1);
        return true;
    }

    @Override
    public void clear()
    {
        while ((poll() != null ? 1 : 0) != 0 || !isEmpty());

    }

    @Override
    public boolean offerPair(final E v1, final E v2)
    {
        // Not atomic: if the second offer fails, the first value stays queued.
        return offer(v1) && this.offer(v2);
    }

    @Override
    public boolean isEmpty()
    {
        return producerIndex.get() == consumerIndex.get();
    }
}
