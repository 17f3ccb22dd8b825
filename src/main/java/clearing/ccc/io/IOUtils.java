/*
 * Static helpers that copy bytes to a file, either from another file or from a stream, and close
 * every stream through try-with-resources.
 */
package clearing.ccc.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    private IOUtils() {
    }

    public static void copyFile(File fromFile, File toFile) throws IOException {
        try (InputStream istream = new BufferedInputStream(new FileInputStream(fromFile));
                OutputStream ostream = new BufferedOutputStream(new FileOutputStream(toFile))) {
            int b = 0;

            // Copies one byte at a time; the buffered wrappers keep this from becoming one system
            // call per byte. FileOutputStream truncates any existing target file.
            while ((b = istream.read()) != -1) {
                ostream.write(b);
            }
        }
    }

    public static void saveStreamToFile(InputStream srcIstream, File outputFile) throws IOException {
        // The caller's stream is declared as a resource, so it is closed here, even on failure,
        // and must not be reused afterwards.
        try (InputStream istream = srcIstream;
                OutputStream ostream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            int b;

            while ((b = istream.read()) != -1) {
                ostream.write(b);
            }
        }
    }
}
