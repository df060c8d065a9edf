package unnamed;

/**
 * A failure of the usage analysis.
 */
public class AnalysisException extends RuntimeException {

    public AnalysisException(String message) {
        super(message);
    }
}
