// Stand-in for the JavaScript call-graph engine: a direct call site, holding what it is given.
package unnamed;

/**
 * A call made directly, with its source range and the script or function it lies in.
 */
public class DirectCallSite implements CallSite {

    private final SourceRange sourceRange;
    private final ClassNode classNode;

    public DirectCallSite(final SourceRange sourceRange, final ClassNode classNode) {
        this.sourceRange = sourceRange;
        this.classNode = classNode;
    }

    public SourceRange getSourceRange() {
        return sourceRange;
    }

    public ClassNode getClassNode() {
        return classNode;
    }
}
