package unnamed;

import java.nio.file.Path;

/**
 * A dot file: its name and the path that its "// Path:" comment names.
 */
public final class DotFileEntry {

    public final String name;

    public Path path;

    public DotFileEntry(String name) {
        this.name = name;
    }
}
