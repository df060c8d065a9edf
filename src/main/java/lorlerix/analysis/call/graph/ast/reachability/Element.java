package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A JavaScript function found by a NameGetter.
 */
public class Element {

    /**
     * First line of the function.
     */
    public int startLine;

    public Element(int startLine) {
        this.startLine = startLine;
    }
}
