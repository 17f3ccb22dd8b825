package clearing.ccc.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Allows only files (not directories) to pass.
 * 
 */
public class FileOnlyFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        return pathname.isFile();
    }
}
