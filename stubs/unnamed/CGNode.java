// Stand-in for the JavaScript call-graph engine: a call node, holding what it is given.
package unnamed;

/**
 * A node of the call graph and its call site.
 */
public class CGNode {

    private final String text;
    private final CallSite callSite;

    /**
     * @param text     the node's text, as "<ctor for Foo>" for a constructor.
     * @param callSite where the call is made.
     */
    public CGNode(final String text, final CallSite callSite) {
        this.text = text;
        this.callSite = callSite;
    }

    public CallSite getCallSite() {
        return callSite;
    }

    @Override
    public String toString() {
        return "Node: " + text;
    }
}
