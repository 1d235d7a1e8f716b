package unnamed;

/**
 * A stored data file's version differs from its row in SaveFile.table.
 */
public class DataVersionException extends Exception {
}
