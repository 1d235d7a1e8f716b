package unnamed;

/**
 * A record store is missing or holds no record.
 */
public class RecordNotFoundException extends Exception {
}
