package unnamed;

/**
 * A stored data file is shorter than the length recorded when it was downloaded.
 */
public class BrokenDataException extends Exception {
}
