/*
 * Installs APKs through PackageInstaller sessions and reports each outcome. installApk streams one
 * APK from a content URI or a file path into a session, and installSplitApk writes several files
 * into one session. Both store an InstallSessionData under the session id before committing with
 * an IntentSender that targets this app's ACTION_INSTALL_COMPLETE broadcast. The receiver
 * registered by init looks that record up, forwards the status with the caller's original
 * arguments to another package, stores the status and signals the latch. installPackageSync awaits
 * that latch, turning the asynchronous result into a normal return or an exception.
 */
package com.bellalia.scmanager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.device.TimedLatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkTools {
    static Logger log = LoggerFactory.getLogger(ApkTools.class);

    /**
     * Session records keyed by session id, shared by the install methods, the receiver and
     * installPackageSync, which may run on different threads.
     */
    static ConcurrentHashMap<Integer, InstallSessionData> sessionDataConcurrentHashMap = new ConcurrentHashMap<>();
    public static final String ACTION_INSTALL_COMPLETE = "scmanager.INSTALL_COMPLETE";
    /** Signature permission (declared in the manifest) that a sender of install results must hold. */
    static final String PERMISSION_INSTALL_COMPLETE = "com.bellalia.scmanager.permission.INSTALL_COMPLETE";
    /**
     * 10 * 60 * 1000 = 600000 ms, so installPackageSync waits up to ten minutes.
     */
    static final long INSTALL_TIMEOUT_MS = 10 * 60 * 1000;
    private static BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallSessionData sessionData = null;
            try {
                if (!ACTION_INSTALL_COMPLETE.equals(intent.getAction()))
                    return;
                // A missing status extra counts as STATUS_FAILURE, and a missing session id
                // becomes -1.
                final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                final String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                Integer sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                log.debug("PackageInstallerCallback: result=" + status + " packageName=" + packageName);

                // A session id with no record leaves sessionData null, so the Bundle copy below
                // throws and the catch block can only log.
                sessionData = sessionDataConcurrentHashMap.get(sessionId);
                // The forwarded broadcast carries every extra the caller passed to the install
                // method, plus the status under "result".
                Intent i = new Intent("device_owner_install_result");
                i.setPackage("com.viso.mdm");
                i.putExtras(sessionData.extras);
                i.putExtra("result", status);
                // Only the agent gets the result, and only while it holds the INTERNET permission.
                context.sendBroadcast(i, Manifest.permission.INTERNET);
                if(status==PackageInstaller.STATUS_SUCCESS)log.debug("install success");
                else
                log.error("install failed: "+status);
                sessionData.result = status;
                // result is stored before signal() so a thread released by resetEvent reads the final
                // status.
                sessionData.resetEvent.signal();
            } catch (Exception ex) {
                // Any failure after the record is found still stores STATUS_FAILURE and signals,
                // so installPackageSync does not sit until the timeout.
                if(sessionData!=null)
                {
                    try {
                        sessionData.result = PackageInstaller.STATUS_FAILURE;
                        sessionData.resetEvent.signal();
                    }catch (Exception sex)
                    {
                        log.error("",sex);
                    }
                }
                log.error("", ex);
            }
        }
    };

    /**
     * Registers mInstallReceiver for ACTION_INSTALL_COMPLETE, accepting broadcasts only from
     * senders that hold PERMISSION_INSTALL_COMPLETE.
     */
    public static void init(Context context) {
        context.registerReceiver(mInstallReceiver, new IntentFilter(ApkTools.ACTION_INSTALL_COMPLETE), PERMISSION_INSTALL_COMPLETE, null);
    }

    /**
     * Per-session record: extras is the caller's args Bundle, and result is written by the
     * receiver before resetEvent is signalled.
     */
    static class InstallSessionData {
        private Bundle extras;
        public int result;
        public TimedLatch resetEvent = new TimedLatch(false);

        public InstallSessionData(Bundle extras) {
            this.extras = extras;
        }

    }

    /**
     * Needs API 21, where PackageInstaller appeared. Reads from the "uri" Parcelable when that key
     * is present, else from the "apkPath" file. Returns at once with res "PROGRESS" and the
     * session id; the outcome arrives later at the receiver.
     */
    public static Bundle installApk(Bundle args, Context context) throws Exception {
        Bundle res = new Bundle();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new Exception("Requires sdk 21");

        String apkPath = args.getString("apkPath");
        InputStream in = null;
        if (args.containsKey("uri")) {
            Uri uri = (Uri) args.getParcelable("uri");
            in = context.getContentResolver().openInputStream(uri);
        } else {
            in = FileUtils.openInputStream(new File(apkPath));
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // A length of -1 tells the session the size is unknown; the APK is written as one entry
        // named "COSU" from offset 0.
        OutputStream out = session.openWrite("COSU", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, c);
        }
        // fsync flushes the written bytes to storage before the streams close and the session is
        // committed.
        session.fsync(out);
        in.close();
        out.close();
        // register the session before committing so the result receiver can find it
        sessionDataConcurrentHashMap.put(sessionId, new InstallSessionData(args));

        session.commit(createIntentSender(context, sessionId));

        res.putString("res", "PROGRESS");
        res.putInt("sessionId", sessionId);
        return res;
    }

    /**
     * Installs like installApk, then blocks until mInstallReceiver has stored the session's result
     * (at most INSTALL_TIMEOUT_MS). Throws unless the install succeeded, so it must not run on the
     * main thread, where the result is delivered.
     */
    public static void installPackageSync(Bundle args, Context context) throws Exception {
        // installApk stores the record before it returns, so this lookup finds it by the returned
        // session id.
        InstallSessionData sessionData = sessionDataConcurrentHashMap.get(installApk(args, context).getInt("sessionId"));
        // On timeout the session is not abandoned here, so the install can still finish after this
        // throws.
        if (!sessionData.resetEvent.await(INSTALL_TIMEOUT_MS))
            throw new Exception("install timed out");
        if (sessionData.result != PackageInstaller.STATUS_SUCCESS)
            throw new Exception("install failed: " + sessionData.result);
    }

    private static IntentSender createIntentSender(Context context, int sessionId) {
        PendingIntent pendingIntent = null;

        // The installer adds status and package extras to this intent, so it is created mutable;
        // it names this package, so only this app receives it.
        // Using the session id as request code gives each session its own PendingIntent.
        Intent broadcastIntent = new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast(context, sessionId, broadcastIntent, PendingIntent.FLAG_MUTABLE);

        else
            pendingIntent = PendingIntent.getBroadcast(context, sessionId, broadcastIntent, 0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Writes every path or URI in the "files" list into one session so they install together, then
     * commits as installApk does. The mere presence of the "use_uri" key selects URIs, whatever
     * its value. Unlike installApk, it makes no API check and returns only "sessionId".
     */
    public static Bundle installSplitApk(Bundle args, Context context) throws IOException {
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        int index = 0;
        List<String> files = args.getStringArrayList("files");
        for (String file : files) {
            InputStream in = null;
            String entryName = "";
            if (args.containsKey("use_uri"))
            {
                Uri uri = Uri.parse(file);
                in = context.getContentResolver().openInputStream(uri);
                // URI entries are named file_0, file_1 and so on in list order, which keeps names
                // unique within the session.
                entryName = "file_" + index;
                index++;
            } else {
                // Path entries get the path with "/" and "." turned into "_", so
                // "/sdcard/base.apk" becomes "_sdcard_base_apk".
                entryName = StringUtils.replace(StringUtils.replace(file, "/", "_"), ".", "_");
                in = FileUtils.openInputStream(new File(file));
            }

            OutputStream out = session.openWrite(entryName, 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, c);
            }

            session.fsync(out);
            in.close();
            out.close();
        }

        // Registered before commit, as in installApk, so the receiver finds the args when the
        // result comes in.
        InstallSessionData sessionData = new InstallSessionData(args);
        sessionDataConcurrentHashMap.put(sessionId, sessionData);
        session.commit(createIntentSender(context, sessionId));

        Bundle bundle = new Bundle();
        bundle.putInt("sessionId", sessionId);
        return bundle;
    }
}
