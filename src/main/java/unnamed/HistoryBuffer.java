package unnamed;

/**
 * The last pages of dialogue, newest first: index 0 is the current page.
 */
public class HistoryBuffer {

    private int[] speakers;

    private String[][] lines;

    private int count;

    public HistoryBuffer(final int capacity) {
        this.speakers = new int[capacity];
        this.lines = new String[capacity][];
    }

    /**
     * Inserts a page at index 0; once the buffer is full the oldest page drops out.
     */
    public void add(final int speaker, final String line1, final String line2, final String line3) {
        if (this.count < this.speakers.length)
            this.count++;
        System.arraycopy(this.speakers, 0, this.speakers, 1, this.count - 1);
        System.arraycopy(this.lines, 0, this.lines, 1, this.count - 1);
        this.speakers[0] = speaker;
        this.lines[0] = new String[] { line1, line2, line3 };
    }

    public int size() {
        return this.count;
    }

    /**
     * Speaker (name index) of page i.
     */
    public int getSpeaker(final int i) {
        return this.speakers[i];
    }

    /**
     * Line 0 to 2 of page i; a line the page did not have is null.
     */
    public String getLine(final int i, final int line) {
        return this.lines[i][line];
    }

    public void clear() {
        this.count = 0;
    }
}
