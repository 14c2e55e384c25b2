/*
 * Declares a supplier that returns a string when asked and takes no input.
 */
package unnamed;

public interface StringProvider {
    String provide();
}
