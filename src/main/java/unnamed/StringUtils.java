/*
 * Two helpers that pass values through unchanged: a shader line, and the context's package name.
 */
package unnamed;

import android.content.Context;

public class StringUtils {
    /**
     * Gives a shader line as it is.
     */
    public static String normalize(String line) {
        return line;
    }

    /**
     * Gives the name of the package the engine runs for.
     */
    public static String resolve(Context context) {
        return context.getPackageName();
    }
}
