/*
 * Combines filters as a logical AND and stops at the first filter that rejects, so the later
 * filters are not consulted for that path.
 */
package clearing.ccc.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Combines several FileFilter-s; accepts only what all of them accept.
 * 
 */
public class AggregateFileFilter implements FileFilter {

    private FileFilter[] filters;

    public AggregateFileFilter(FileFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(File pathname) {
        for (FileFilter f : filters) {
            boolean accepted = f.accept(pathname);

            if (!accepted) {
                return false;
            }
        }

        // With an empty array the loop never runs, so every path is accepted.
        return true;
    }
}
