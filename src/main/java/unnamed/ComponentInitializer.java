/*
 * Declares one startup component: create builds its value, and dependencies names the initializers
 * that must run first.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * A component that StartupManager creates once, after the initializers it depends on.
 */
public interface ComponentInitializer<T> {
    T create(Context context);

    List<Class<? extends ComponentInitializer<?>>> dependencies();
}
