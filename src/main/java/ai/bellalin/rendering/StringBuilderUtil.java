/*
 * Creates a StringBuilder already holding the given text, ready for further appends.
 */
package ai.bellalin.rendering;

public final class StringBuilderUtil {
    /**
     * A null text yields a builder containing the characters "null".
     */
    public static StringBuilder builderOf(String text) {
        return new StringBuilder().append(text);
    }
}
