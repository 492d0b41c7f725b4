// Stand-in for the host's file service: keeps uploaded files under the folder named by the
// system property attachment.dir (default target/attachments).
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileService {

    public static File getFile(String path) {
        return new File(System.getProperty("attachment.dir", "target/attachments"), path);
    }

    public static String upload(String path, byte[] bytes) {
        try {
            File file = getFile(path);
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), bytes);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
