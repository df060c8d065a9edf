// Stand-in for the JavaScript call-graph engine: a callee with its source range, holding what it is given.
package unnamed;

/**
 * A callee with the source range of its call.
 */
public class SourceCallee {

    public final SourceRange range;

    public SourceCallee(final SourceRange range) {
        this.range = range;
    }
}
