package unnamed;

public class DialogUtil$1 {
    private static int zero = 0;
    private static int one = 1;

    /**
     * Initial selection index that showChoice resets choice to.
     */
    public static int getZero() {
        return zero;
    }
}
