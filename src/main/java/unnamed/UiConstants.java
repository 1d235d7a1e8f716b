package unnamed;

public interface UiConstants {

    /**
     * Anchors (left, vertical centre) of the six category items of the mail panel: two columns of
     * three rows inside the panel (5, 30)-(236, 231).
     */
    int[] xPositions = { 30, 140, 30, 140, 30, 140 };

    int[] yPositions = { 60, 60, 105, 105, 150, 150 };
}
