/*
 * An unchecked exception that carries a startup failure as its cause.
 */
package unnamed;

public final class StartupException extends RuntimeException {
    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
