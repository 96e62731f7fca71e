/*
 * Static device helpers: they copy and delete files, read the user id and system properties
 * through reflection, check for a running process by name, and run a command while capturing its
 * output. The methods share no state except the logger, and each can be called on its own. Copy
 * errors reach the caller as IOException. Reflection errors are logged or swallowed and a fallback
 * value is returned. Command errors are wrapped in RemoteException.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
    static Logger logger = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * A null argument throws NullPointerException with the argument name, and a missing source
     * throws FileNotFoundException before any folder is created.
     */
    private static void checkCopyArgs(final File source, final File target) throws FileNotFoundException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        if (!source.exists()) {
            throw new FileNotFoundException("Source '" + source + "' does not exist");
        }
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // From Android O on, the commons-io copy is used, and older versions take the manual
        // stream copy below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            FileUtils.copyFile(sourceFile, destFile);
        else {
            checkCopyArgs(sourceFile, destFile);
            final File parentFile = destFile.getParentFile();
            if (parentFile != null) {
                // mkdirs returns false when the folder already exists, so isDirectory separates
                // that case from a real failure.
                if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                    throw new IOException("Destination '" + parentFile + "' directory cannot be created");
                }
            }
            if (destFile.exists() && !destFile.canWrite()) {
                throw new IOException("Destination '" + destFile + "' exists but is read-only");
            }

            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, and only len bytes of each chunk are written, so
                // a 2500-byte file goes out as 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        }
    }

    public static void deleteRecursively(File file) {
        String pathname = FilenameUtils.normalize(file.getAbsolutePath());
        File targetFile = new File(pathname);
        // Children are deleted first because File.delete fails on a directory that is not empty;
        // listFiles returns null when the folder cannot be read, and then the loop is skipped.
        if (targetFile.isDirectory()) {
            if (targetFile.listFiles() != null) {
                File[] files = targetFile.listFiles();
                for (File recFile : files) {
                    deleteRecursively(recFile);
                }
            }
        }
        targetFile.delete();
    }

    public static int getUserId() {
        int userId = 0;
        try {
            UserHandle userHandle = android.os.Process.myUserHandle();
            // getIdentifier is reached through reflection, and any failure is logged and leaves
            // the default user id 0.
            Method getIdentifier = userHandle.getClass().getMethod("getIdentifier");
            getIdentifier.setAccessible(true);
            Object identifier = getIdentifier.invoke(userHandle);
            if (null != identifier)
                userId = (int) identifier;
        } catch (Exception e) {
            logger.error("", e);
        }
        return userId;
    }

    /**
     * The context is not used, and the result depends only on the SDK level: Android R and later
     * get /sdcard.
     */
    public static String getSdcardPath(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return "/sdcard";
        else
            return "/mnt/sdcard";
    }

    public static String getSystemProperty(String sysProp) {
        String prop = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties.get is static, so the class passed as receiver is ignored; the
            // result is null only when the reflective lookup throws.
            prop = (String) (get.invoke(c, sysProp, ""));
        } catch (Exception ignored) {
        }
        return prop;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which reports false, and names must match
        // exactly.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a map with exitcode as an Integer, error as the stderr text and success as the
     * stdout text, each line ending in a newline.
     */
    public static Map execCommand(String[] command, String[] envp) throws RemoteException {
        try {
            Process pr = Runtime.getRuntime().exec(command, envp);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
            // read any errors from the attempted command
            // Stderr is read on its own thread while stdout is read here, so a full stderr pipe
            // cannot block the command.
            StringBuilder errText = new StringBuilder();
            Thread errReader = new Thread(() -> {
                try {
                    String line;
                    while ((line = stdError.readLine()) != null) {
                        errText.append(line).append("\n");
                    }
                } catch (IOException e) {
                    logger.error("", e);
                }
            });
            errReader.start();
            // read the output from the command
            String s;
            String out = "";
            while ((s = stdInput.readLine()) != null) {
                out += s + "\n";
            }
            // Joining before waitFor makes the error text complete by the time it is read.
            errReader.join();
            String err = errText.toString();
            int exitcode = pr.waitFor();
            Map res = new HashMap();
            res.put("exitcode", exitcode);
            res.put("error", err);
            res.put("success", out);
            return res;
        } catch (Exception e) {
            logger.error("", e);
            // Any failure, including an interrupted wait, is rethrown as RemoteException carrying
            // only the message.
            throw new RemoteException(e.getMessage());
        }
    }
}
