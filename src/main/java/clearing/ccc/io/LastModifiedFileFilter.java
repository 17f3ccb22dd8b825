package clearing.ccc.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * Allows only files that are older than the age passed into constructor (in milliseconds) to pass.
 *
 */
public class LastModifiedFileFilter implements FileFilter {

    private long age; // in milliseconds

    public LastModifiedFileFilter(long age) {
        this.age = age;
    }

    @Override
    public boolean accept(File pathname) {
        long now = new Date().getTime();

        return now - pathname.lastModified() > age;
    }
}
