/*
 * Robolectric tests of small helpers: PrecomputedTextCompat.Params equality and defaults,
 * ThrowableSuppressor's suppressed-exception and random helpers, SequenceCollector's collect, and
 * ResourceIds' drawable id. Each test uses one helper on its own, and the tests share no state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.random.Random;
import kotlin.sequences.SequencesKt;

import unnamed.PrecomputedTextCompat.Params;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Only the text size is set, so the equality checks vary that value alone.
     */
    private static Params params(float textSize) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        return new Params.Builder(paint).build();
    }

    @Test
    public void paramsFromSameValuesAreEqual() {
        assertEquals(params(12f), params(12f));
        assertEquals(params(12f).hashCode(), params(12f).hashCode());
        assertNotEquals(params(12f), params(14f));
    }

    @Test
    public void paramsBuilderDefaults() {
        Params p = params(12f);

        assertEquals(1, p.getBreakStrategy());
        assertEquals(1, p.getHyphenationFrequency());
        assertSame(TextDirectionHeuristics.FIRSTSTRONG_LTR, p.getTextDirection());
        assertTrue(p.toString().contains("textSize=12.0"));
    }

    @Test
    public void addSuppressedAttachesToCause() {
        Exception cause = new Exception("cause");
        Exception extra = new Exception("extra");

        new ThrowableSuppressor().addSuppressed(cause, extra);

        // The suppressed list of cause must then hold extra and nothing else.
        assertEquals(Arrays.asList(extra), Arrays.asList(cause.getSuppressed()));
    }

    @Test
    public void defaultRandomStaysInBounds() {
        Random random = new ThrowableSuppressor().createDefault();
        for (int i = 0; i < 1000; i++) {
            // nextInt(from, until) stays within [from, until), so 10 never appears; the 1000 draws
            // give that rule a good chance to fail if broken.
            int ranged = random.nextInt(5, 10);
            assertTrue(ranged >= 5 && ranged < 10);
            int until = random.nextInt(3);
            assertTrue(until >= 0 && until < 3);
        }
    }

    private static class Recorder extends SequenceCollector {
        final List<Object> items = new ArrayList<>();
        Object answer;

        @Override
        public Object emit(Object value, Continuation continuation) {
            return null;
        }

        @Override
        public Object collectFrom(Iterator iterator, Continuation continuation) {
            iterator.forEachRemaining(items::add);
            // collectFrom drains the sequence into items and returns whatever answer holds, which
            // is null until set.
            return answer;
        }
    }

    @Test
    public void collectPassesItemsAndResult() {
        Recorder recorder = new Recorder();

        // When collectFrom returns null, collect must return Unit.INSTANCE; the null continuation
        // is never used by Recorder.
        assertSame(Unit.INSTANCE, recorder.collect(SequencesKt.sequenceOf("a", "b", "c"), null));
        assertEquals(Arrays.asList("a", "b", "c"), recorder.items);

        recorder.answer = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // When collectFrom returns the suspension marker, collect must pass that same object on.
        assertSame(recorder.answer, recorder.collect(SequencesKt.sequenceOf(), null));
    }

    @Test
    public void resourceIdIsSettingsDrawable() {
        Context context = RuntimeEnvironment.getApplication();

        // The id must match the drawable looked up by name, and its type must be drawable.
        assertEquals(context.getResources().getIdentifier("ic_settings_black_24dp", "drawable", context.getPackageName()),
                ResourceIds.resourceId);
        assertEquals("drawable", context.getResources().getResourceTypeName(ResourceIds.resourceId));
    }
}
