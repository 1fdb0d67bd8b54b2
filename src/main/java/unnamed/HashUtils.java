package unnamed;

import java.util.Objects;

public final class HashUtils {
    /**
     * One hash over all the values in order.
     */
    public static int hash(Object... values) {
        return Objects.hash(values);
    }
}
