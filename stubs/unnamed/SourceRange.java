// Stand-in for the JavaScript call-graph engine: a range of source lines, holding what it is given.
package unnamed;

import java.net.URL;

/**
 * Lines of a source file.
 */
public class SourceRange {

    private final URL url;
    private final int start;
    private final int end;

    /**
     * @param url   the source file.
     * @param start first line, negative when unknown.
     * @param end   last line, not positive when open.
     */
    public SourceRange(final URL url, final int start, final int end) {
        this.url = url;
        this.start = start;
        this.end = end;
    }

    public URL getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
