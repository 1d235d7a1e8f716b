/*
 * Holds two static index values; getFirst returns the first, which starts at 0.
 */
package unnamed;

public class ChoiceIndex {
    private static int first = 0;
    private static int second = 1;

    public static int getFirst() {
        return first;
    }
}
