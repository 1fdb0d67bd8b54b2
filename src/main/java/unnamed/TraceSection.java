package unnamed;

import android.os.Trace;

public final class TraceSection {
    public static void begin(String label) {
        Trace.beginSection(label);
    }

    public static void end() {
        Trace.endSection();
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
