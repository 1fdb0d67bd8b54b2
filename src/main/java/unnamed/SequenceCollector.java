/*
 * Collects a Kotlin Sequence by passing its iterator to the subclass's collectFrom. A
 * non-suspended result is turned into Unit.
 */
package unnamed;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class SequenceCollector {
    /**
     * Per-value hook that subclasses supply.
     */
    public abstract Object emit(Object value, Continuation continuation);

    public abstract Object collectFrom(Iterator iterator, Continuation continuation);

    // Passes the suspension marker through; otherwise completes with Unit.
    public final Object collect(Sequence sequence, Continuation continuation) {
        Object result = this.collectFrom(sequence.iterator(), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
