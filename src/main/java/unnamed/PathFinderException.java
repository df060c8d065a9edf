package unnamed;

/**
 * A failure of the call path search.
 */
public class PathFinderException extends RuntimeException {

    public PathFinderException(String message) {
        super(message);
    }
}
