/*
 * Extracts zip archives into a folder, reading either an open stream or a file path. Both entry
 * points walk the entries in order and map each name to a path under the destination through
 * resolveEntry. They then create parent folders and either copy the file bytes or create the
 * directory. An IOException, including the one raised for an entry that resolves outside the
 * destination, is rethrown unchecked through sneakyThrow, and the zip stream is closed in finally.
 */
package app.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils {

    public static void unzipStream(InputStream stream, String destDirectory) {
        byte[] buffer = new byte[1024];
        ZipInputStream zipIn = null;
        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            zipIn = new ZipInputStream(stream);
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                String filePath = entry.getName();
                File entryFile = resolveEntry(destDirectory, filePath);
                // Parents are created for every entry because an archive may list a file before
                // its folder or leave folder entries out.
                new File(entryFile.getParent()).mkdirs();
                if (!entry.isDirectory()) {
                    // if the entry is a file, extract it
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        int len;
                        // read stops at the end of the current entry, not at the end of the
                        // archive, so each file gets only its own bytes.
                        while ((len = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                } else {
                    // if the entry is a directory, make the directory
                    entryFile.mkdir();
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.closeEntry();
            // Closing the ZipInputStream also closes the stream passed in, and closeQuietly in
            // finally covers the exception path.
            zipIn.close();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        } finally {
            IOUtils.closeQuietly(zipIn);
        }
    }

    public static void unzipFile(String zipFilePath, String destDir) {
        byte[] buffer = new byte[1024];
        ZipInputStream zipIn = null;
        try {
            File folder = new File(destDir);
            if (!folder.exists()) {
                folder.mkdir();
            }
            zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                File entryFile = resolveEntry(destDir, entry.getName());
                String filePath = entryFile.getPath();
                new File(entryFile.getParent()).mkdirs();
                if (!entry.isDirectory()) {
                    // if the entry is a file, extract it
                    try (FileOutputStream fos = new FileOutputStream(filePath)) {
                        int len;
                        while ((len = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.closeEntry();
            zipIn.close();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        } finally {
            IOUtils.closeQuietly(zipIn);
        }
    }

    // Builds the output file for an entry and keeps it inside the destination folder.
    private static File resolveEntry(String destDir, String entryName) throws IOException {
        File target = new File(destDir + File.separator + entryName);
        String basePath = new File(destDir + File.separator).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // With destDir /data/out, entry a/b.txt gives canonical /data/out/a/b.txt, which starts
        // with the prefix /data/out/ and passes; entry ../x gives /data/x and throws. The added
        // separator stops a sibling such as /data/outer from passing, and the equals test lets an
        // entry that resolves to the folder itself through.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    // Rethrows a checked exception without declaring it on the caller.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is thrown unchanged. Callers write throw
        // sneakyThrow(ex) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
