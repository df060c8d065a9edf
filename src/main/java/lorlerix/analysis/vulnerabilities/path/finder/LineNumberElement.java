package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * A code location: a file and its lines, with the parameter texts that mark a call in it.
 */
public class LineNumberElement {

    public File fileName;

    public int startLine;

    public int endLine;

    private final Set<String> elements;

    /**
     * @param fileName  source file.
     * @param startLine first line.
     * @param endLine   last line.
     * @param elements  parameter texts that a call's text may end with.
     */
    public LineNumberElement(File fileName, int startLine, int endLine, Set<String> elements) {
        this.fileName = fileName;
        this.startLine = startLine;
        this.endLine = endLine;
        this.elements = elements;
    }

    public File getFileName() {
        return fileName;
    }

    public Set<String> getElements() {
        return elements;
    }
}
