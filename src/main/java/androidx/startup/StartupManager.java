/*
 * Creates each registered component once, dependencies first, and caches what it returns.
 * Discovery reads the meta-data of the InitializationProvider entry and keeps each key whose value
 * equals the androidx_startup string resource and whose class implements ComponentInitializer. It
 * then initializes every discovered type. doInitialize builds an instance through its no-argument
 * constructor and initializes any missing dependency before calling create. It stores each result
 * in mInitialized, and a per-call set of types in progress catches cycles.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Trace;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ComponentInitializer;
import unnamed.StartupException;

public final class StartupManager {

    /**
     *  Returns the shared StartupManager instance.
     */
    public static StartupManager getInstance(@NonNull Context context) {
        // The first check skips locking once the instance exists, and the second stops two racing
        // threads from both constructing one; only the first caller's context is ever used.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new StartupManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the result of {@link ComponentInitializer#create(Context)} for the given {@link ComponentInitializer}
     * after recursively initiating all its dependencies.
     */
    public Object getInitializedDependency(final @NonNull Class key) {
        return lookupOrInitialize(key);
    }

    /**
     * Creates an instance of {@link StartupManager}.
     */
    StartupManager(@NonNull Context context) {
        // Only the application context is kept, so the singleton never holds the caller's activity
        // or service.
        mAppContext = context.getApplicationContext();
        mDiscovered = new HashSet<>();
        mInitialized = new HashMap<>();
    }

    /**
     * True only for types found in metadata; types created solely as dependencies or through
     * lookupOrInitialize are never added here.
     */
    public boolean isDiscovered(@NonNull Class key) {
        return mDiscovered.contains(key);
    }

    /**
     * Resolves a pre-defined list of {@link ComponentInitializer} instances
     * from the application metadata, and initializes them and its
     * dependencies in the order of their dependency graph.
     */
    void discoverFromProvider() {
        try {
            Trace.beginSection("Startup");
            ComponentName componentName = new ComponentName(mAppContext.getPackageName(), InitializationProvider.class.getName());
            final Bundle metadata =
                    mAppContext.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA).metaData;
            registerFromMetadata(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            // Runs even when the provider lookup throws, so the section opened above is always
            // closed.
            Trace.endSection();
        }
    }

    void registerFromMetadata(Bundle metadata) {
        String startup = mAppContext.getString(R.string.androidx_startup);
        try {
            // Null when the provider declares no meta-data; then nothing is discovered or
            // initialized.
            if (metadata != null) {
                Set<Class> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    // A missing or non-string value reads as null and never matches the marker.
                    if (startup.equals(value)) {
                        // A name that does not resolve throws ClassNotFoundException, rethrown as
                        // StartupException; resolved classes not implementing ComponentInitializer
                        // are skipped silently.
                        Class type = Class.forName(key);
                        if (ComponentInitializer.class.isAssignableFrom(type)) {
                            mDiscovered.add(type);
                        }
                    }
                }
                // All types are discovered before any is initialized; set order does not matter
                // because each call recurses into its dependencies first.
                for (Class type : mDiscovered) {
                    doInitialize(type, initializing);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    /**
     * Returns the already created result for a {@link ComponentInitializer}, or initializes it
     * and its dependencies in the order of their dependency graph.
     */
    @NonNull
    Object lookupOrInitialize(@NonNull Class key) {
        // Holding the lock across both lookup and creation stops two threads from creating the
        // same component through this path.
        synchronized (sLock) {
            Object current = mInitialized.get(key);
            if (current != null) {
                return current;
            } else {
                return doInitialize(key, new HashSet<>());
            }
        }
    }

    @NonNull
    private Object doInitialize(@NonNull Class key, Set<Class> initializing) {
        Object current = null;
        boolean isTracingEnabled = Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(key.getSimpleName());
            }
            // A key still in the set is on the current recursion path: with A depending on B and B
            // on A, the inner call for A throws here, and B's and A's catch blocks each wrap it,
            // so the caller gets StartupException around StartupException around
            // IllegalStateException.
            if (initializing.contains(key)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", key.getName());
                throw new IllegalStateException(message);
            }
            if (!mInitialized.containsKey(key)) {
                initializing.add(key);
                try {
                    Object instance = key.getDeclaredConstructor().newInstance();
                    ComponentInitializer initializer = (ComponentInitializer) instance;
                    List<Class> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : dependencies) {
                            if (!mInitialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    // Runs only after every dependency has a stored result, so create can read
                    // them back through getInitializedDependency.
                    current = initializer.create(mAppContext);
                    initializing.remove(key);
                    // A null result is stored too; containsKey then reports the key as done, so it
                    // is not created again.
                    mInitialized.put(key, current);
                } catch (Throwable throwable) {
                    // Any failure, including a missing constructor, a failed cast or a null
                    // dependency list, surfaces as StartupException.
                    throw new StartupException(throwable);
                }
            } else {
                current = mInitialized.get(key);
            }
            return current;
        } finally {
            Trace.endSection();
        }
    }

    final Context mAppContext;
    final Set<Class> mDiscovered;
    /**
     * Maps each initializer class to what its create returned; only doInitialize writes it.
     */
    final Map<Class, Object> mInitialized;
    private static volatile StartupManager sInstance;
    /**
     * Guards both creation of the singleton and every lookupOrInitialize call.
     */
    private static final Object sLock = new Object();
}
