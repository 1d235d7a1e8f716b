package unnamed;

/**
 * One event of the event table in the common data. Values by index: 0 type flag, 1 event flag
 * id, 2 number (1-based category), 3 sub index, 4 excluded value, 5 and 6 bits that must be set
 * or clear, 7 prerequisite, 8 day mask (bit d = day d), 9 and 10 first and last time slot, 11
 * place mask (bit p = place p), 12 required value, 13 highlight flag. The name that ends the
 * record is not kept: the screens show Phrases instead.
 */
public class StageInfo {

    private int[] values;

    public StageInfo(final int v0, final int v1, final int v2, final int v3, final int v4, final int v5, final int v6, final int v7,
            final int v8, final int v9, final int v10, final int v11, final int v12, final int v13, final String name) {
        this.values = new int[] { v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13 };
    }

    public int getValue(final int i) {
        return this.values[i];
    }

    /**
     * True when the event can happen on this day, in this time slot and at this place.
     */
    public boolean isOpen(final int day, final int time, final int place) {
        return isAvailable(day, time) && place >= 0 && place < 32 && (this.values[11] >> place & 1) == 1;
    }

    /**
     * True when the event can happen on this day and in this time slot. The day mask covers days
     * 0 to 31.
     */
    public boolean isAvailable(final int day, final int time) {
        return day >= 0 && day < 32 && (this.values[8] >> day & 1) == 1 && time >= this.values[9] && time <= this.values[10];
    }

    public int getKind() {
        return this.values[0];
    }

    /**
     * Sort key inside a category: the sub index.
     */
    public int getKey() {
        return this.values[3];
    }
}
