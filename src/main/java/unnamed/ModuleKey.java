package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Key class for identifying modules by name and source (path/location).
 */
public final class ModuleKey {

    /**
     * Literal name.
     */
    private String name;
    /**
     * Source path/location.
     */
    String path;


    /**
     * @return Literal Name.
     */
    public final String getName() {
        return name;
    }

    /**
     * @param path Literal path.
     * @param name Literal name.
     */
    public ModuleKey(final String path, String name) {
        this.name = name;
        this.path = path;
    }

    /**
     * @return File name of an absolute path, otherwise the path itself.
     */
    public final String getDisplayName() {
        // Paths.get throws on a null path. Only absolute paths are shortened to their file name.
        Path filePath = Paths.get(path);
        if (filePath.isAbsolute()) {
            return filePath.getFileName().toString();
        } else {
            return path;
        }
    }

    /**
     * @param o Oject to compare.
     * @return True if the object and the class are equals.
     */
    @Override
    public final boolean equals(final Object o) {
        // Equality and hashing both use name and path. path is changed after creation elsewhere in
        // the package, so keys placed in hash collections must not be modified afterwards.
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ModuleKey other = (ModuleKey) o;
            return Objects.equals(this.name, other.name) && Objects.equals(this.path, other.path);
        } else {
            return false;
        }
    }

    /**
     * @return Returns a hash code for a sequence of input values.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(this.name, this.path);
    }
}
