/*
 * Calls Throwable.addSuppressed through reflection and also returns a platform-backed Random. The
 * reflective Method is looked up once, in the nested holder's static initializer, and cached for
 * every later call. Any failure during the call is rethrown unchanged through sneakyThrow.
 */
package unnamed;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class ThrowableSuppressor {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Reading this field first triggers the holder's initialization, which happens once
            // per class loader.
            Method m = SuppressMethods.addSuppressedMethod;
            // The field is null when Throwable exposes no matching public addSuppressed; the call
            // then does nothing.
            if (m != null) {
                m.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // Covers the null-parameter checks and any exception from invoke, including
            // InvocationTargetException. sneakyThrow never returns; the throw keyword only ends
            // this path for the compiler.
            throw sneakyThrow(thrown);
        }
    }

    public Random createDefault() {
        return new PlatformThreadLocalRandom();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable
        // propagates with its own type.
        throw (T) thrown;
    }

    private static final class SuppressMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final SuppressMethods INSTANCE;

        static {
            INSTANCE = new SuppressMethods();
            // getMethods lists public methods, inherited ones included.
            Method[] methods = Throwable.class.getMethods();
            int index = 0;

            Method found;
            while (true) {
                if (index >= methods.length) {
                    found = null;
                    break;
                }

                Method candidate = methods[index];
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    // An addSuppressed method is accepted only if ArraysKt.first of its
                    // parameter types equals Throwable.class. The first such method wins.
                    if (Intrinsics.areEqual(ArraysKt.first(parameterTypes), Throwable.class)) {
                        found = candidate;
                        break;
                    }
                }

                ++index;
            }

            addSuppressedMethod = found;
            index = 0;

            // This second scan takes the first method named getSuppressed, whatever its
            // parameters, or leaves null if none exists.
            while (true) {
                if (index >= methods.length) {
                    found = null;
                    break;
                }

                Method candidate = methods[index];
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    found = candidate;
                    break;
                }

                ++index;
            }

            getSuppressedMethod = found;
        }
    }
}
