package lorlerix.analysis.call.graph.ast.reachability;

/**
 * What a NameGetter name stands for.
 */
public enum Type {
    /**
     * A line number.
     */
    LINE
}
