/*
 * Holds one drawable resource id in a static field.
 */
package unnamed;

public  abstract
class ResourceIds {
    public final static int resourceId = R.drawable.ic_settings_black_24dp;
}
