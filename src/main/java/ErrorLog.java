/**
 * Prints an operation label, the throwable and its message to standard output, then the stack
 * trace.
 */
public final class ErrorLog {

    public static void logError(String szOperation, Throwable e) {

        System.out.println(szOperation + " Ex: " + e + ", reason: " + e.getMessage());
        e.printStackTrace();
    }
}
