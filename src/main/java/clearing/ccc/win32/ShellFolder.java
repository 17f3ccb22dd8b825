package clearing.ccc.win32;

import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShlObj;

/**
 * Represents special Windows Shell folder.
 *
 */
public class ShellFolder {
    public static final ShellFolder COMMON_APPDATA = new ShellFolder(ShlObj.CSIDL_COMMON_APPDATA);

    private String absolutePath; // absolute path to the shell folder

    private ShellFolder(int folderId) {
        absolutePath = Shell32Util.getSpecialFolderPath(folderId, false); // false -- folder should not be created if it don't exists
    }

    /**
     * Returns absolute path to the shell folder.
     **/
    public String getAbsolutePath() {
        return absolutePath;
    }

    public static void main(String[] args) {
        System.out.println(COMMON_APPDATA.getAbsolutePath());
    }
}
