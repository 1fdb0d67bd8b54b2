package unnamed;

public final class StartupResources {
    /**
     * Id of the string that meta-data values carry to mark an initializer, "androidx.startup".
     */
    public static final int startupMarker = R.string.androidx_startup;
}
