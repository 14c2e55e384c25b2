/*
 * Declares a callback that takes a single string value and returns nothing.
 */
package unnamed;

public interface StringConsumer {
    void accept(String value);
}
