/*
 * Holds a single static check, notNull, which throws a NullPointerException naming the argument;
 * the class cannot be instantiated.
 */
package pl.velvilin.hellozdrowie.dao.logic;

/**
 * Argument checks for the request code.
 */
final class Validate {

    private Validate() {
    }

    static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
