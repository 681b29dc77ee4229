package coldfusion.vfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files of the server's file system; paths name files on the local file system.
 */
public class VFSFileFactory {

    private VFSFileFactory() {
    }

    public static File getFileObject(String path) throws IOException {
        return new File(path);
    }

    /**
     * A stream that replaces the file's content.
     */
    public static OutputStream getOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
