// Stand-in for the JavaScript call-graph engine: a call through a reference, holding what it is given.
package unnamed;

/**
 * A call made through a reference to its callee, with the script or function it lies in.
 */
public class ReferenceCallSite implements CallSite {

    public final SourceCallee callee;
    private final ClassNode classNode;

    public ReferenceCallSite(final SourceCallee callee, final ClassNode classNode) {
        this.callee = callee;
        this.classNode = classNode;
    }

    public ClassNode getClassNode() {
        return classNode;
    }
}
