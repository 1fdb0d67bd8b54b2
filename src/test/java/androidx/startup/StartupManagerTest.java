/*
 * Tests StartupManager under Robolectric, both through InitializationProvider and through
 * registerFromMetadata on a meta-data bundle. Each test initializer writes its simple class name
 * to the static calls list when created, so the list shows which ran and in what order. Left and
 * Right share Base, Failing throws, and CycleA and CycleB depend on each other. Before every test
 * the singleton field is cleared by reflection and the list emptied, so no test sees another's
 * initializers.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.ComponentInitializer;
import unnamed.StartupException;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {
    /**
     * Static, so initializers that the manager creates, not the test, can record into it.
     */
    static final List<String> calls = new ArrayList<>();

    abstract static class Recording implements ComponentInitializer<Object> {
        private final Class<? extends ComponentInitializer<?>> dependency;

        Recording(Class<? extends ComponentInitializer<?>> dependency) {
            this.dependency = dependency;
        }

        @Override
        public Object create(Context context) {
            calls.add(getClass().getSimpleName());
            return new Object();
        }

        @Override
        public List<Class<? extends ComponentInitializer<?>>> dependencies() {
            return dependency == null ? Collections.emptyList() : Collections.singletonList(dependency);
        }
    }

    public static class Base extends Recording {
        public Base() { super(null); }
    }

    public static class Left extends Recording {
        public Left() { super(Base.class); }
    }

    public static class Right extends Recording {
        public Right() { super(Base.class); }
    }

    public static class Failing extends Recording {
        public Failing() { super(null); }

        @Override
        public Object create(Context context) {
            throw new IllegalArgumentException("boom");
        }
    }

    public static class CycleA extends Recording {
        public CycleA() { super(CycleB.class); }
    }

    public static class CycleB extends Recording {
        public CycleB() { super(CycleA.class); }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only entries whose value is this marker count as initializers, as
     * skipsOtherValuesAndNonInitializers checks.
     */
    private static final String MARKER = "androidx.startup";

    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(StartupManager.class, "sInstance", null);
        calls.clear();
    }

    private StartupManager manager() {
        return StartupManager.getInstance(context);
    }

    private Bundle metadata(Class<?>... types) {
        Bundle bundle = new Bundle();
        for (Class<?> type : types) {
            bundle.putString(type.getName(), MARKER);
        }
        return bundle;
    }

    @Test
    public void providerRunsInitializersOnceDependenciesFirst() throws Exception {
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, InitializationProvider.class);
        // The provider's own info is fetched, given meta-data naming Left and Right, and
        // registered again so the provider reads it when created.
        ProviderInfo info = pm.getProviderInfo(name, PackageManager.GET_META_DATA);
        info.metaData = metadata(Left.class, Right.class);
        shadowOf(pm).addOrUpdateProvider(info);

        Robolectric.buildContentProvider(InitializationProvider.class).create();

        // Both need Base, but it must be created once and first; Left and Right may come in either
        // order.
        assertEquals(3, calls.size());
        assertEquals("Base", calls.get(0));
        assertTrue(calls.containsAll(Arrays.asList("Left", "Right")));
    }

    @Test
    public void skipsOtherValuesAndNonInitializers() {
        // String.class is not an initializer and Left's entry has another value, so only Right
        // runs, after Base.
        Bundle bundle = metadata(String.class, Right.class);
        bundle.putString(Left.class.getName(), "something else");

        manager().registerFromMetadata(bundle);

        assertEquals(Arrays.asList("Base", "Right"), calls);
    }

    @Test
    public void unknownClassFails() {
        Bundle bundle = new Bundle();
        bundle.putString("no.such.Initializer", MARKER);

        // A class name that cannot be loaded surfaces as StartupException.
        assertThrows(StartupException.class, () -> manager().registerFromMetadata(bundle));
    }

    @Test
    public void failingCreateFails() {
        StartupException e = assertThrows(StartupException.class,
                () -> manager().registerFromMetadata(metadata(Failing.class)));
        // The initializer's own exception is kept as the cause.
        assertEquals("boom", e.getCause().getMessage());
    }

    @Test
    public void cycleFails() {
        StartupException e = assertThrows(StartupException.class,
                () -> manager().registerFromMetadata(metadata(CycleA.class)));
        // CycleA needs CycleB, which needs CycleA again, so resolving them must end with an error.
        assertTrue(e.getMessage().contains("Cycle detected"));
    }

    @Test
    public void lazyDependencyIsCreatedOnce() {
        // Asking without meta-data still builds Base first. The second call returns the stored
        // instance and records nothing.
        Object first = manager().getInitializedDependency(Left.class);

        assertSame(first, manager().getInitializedDependency(Left.class));
        assertEquals(Arrays.asList("Base", "Left"), calls);
    }
}
