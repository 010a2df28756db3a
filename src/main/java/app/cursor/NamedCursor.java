/*
 * Declares a contract of two methods: a name getter and an int-returning next.
 */
package app.cursor;

public interface NamedCursor {
    String getName();

    int next();
}
