package com.bellalia.scmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.CallerVerifier;
import app.device.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCMContentProvider extends ContentProvider {

  static Logger logger = LoggerFactory.getLogger(SCMContentProvider.class);
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    uriMatcher.addURI("com.scm.contentprovider", "prefs/#", 1);
    uriMatcher.addURI("com.scm.contentprovider", "files/*", 2);
  }

  // Builds an absolute path from the segments that follow "files" in the URI.
  private String getFilePath(Uri uri) {
    List<String> paths = uri.getPathSegments();
    int filesDirPos = paths.indexOf("files");
    String filePath = null;

    if (filesDirPos != -1 && ++filesDirPos < paths.size()) {
      StringBuilder sb = new StringBuilder();
      for (int i = filesDirPos; i < paths.size(); i++) {
        sb.append(File.separator);
        sb.append(paths.get(i));
      }
      filePath = sb.toString();
    }

    return filePath;
  }

  private Cursor execCommand(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      Map<String, Object> result;
      try {
        // The projection carries the command and its arguments.
        result = SystemUtils.execCommand(projection, null);
      } catch (RemoteException e) {
        result = new HashMap<>();
        result.put("exitcode", -1);
        result.put("error", e.getMessage());
      }
      MatrixCursor c = new MatrixCursor(new String[] { "exitcode", "error", "success" });
      c.addRow(new Object[] { result.get("exitcode"), result.get("error"), result.get("success") });
      return c;
    } catch (Exception e) {
      logger.error("", e);
    }
    return null;
  }

  private void installApk(Context context, Bundle extras, Bundle bundle) throws Exception {
    try {
      SystemHelper.getInstance().init(context.getApplicationContext());
      ApkTools.installPackageSync(extras, context);
      bundle.putString("result", "success installApkSync");
    } catch (Exception e) {
      throw new Exception("install apk sync failed, reason: " + e.getMessage());
    }
  }

  @Nullable
  @Override
  public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
    Bundle response = new Bundle();
    try {
      CallerVerifier.verifyCaller(getContext());
      if (StringUtils.equalsIgnoreCase(method, "installApkSync")) {
        installApk(getContext(), extras, response);
      }
    } catch (Exception e) {
      logger.error("Failed method call, reason: " + e);
      response.putString("exception", e.getMessage());
    }
    return response;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Context context = getContext();
    CallerVerifier.verifyCaller(context);
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    final Context context = getContext();
    CallerVerifier.verifyCaller(context);

    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Context context = getContext();
    CallerVerifier.verifyCaller(context);
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Nullable
  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
    final Context context = getContext();
    CallerVerifier.verifyCaller(context);
    String fileUri = getFilePath(uri);

    if (StringUtils.isEmpty(fileUri)) {
      throw new FileNotFoundException("File not found for URI: " + uri);
    }

    return ParcelFileDescriptor.open(new File(fileUri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Context context = getContext();

    CallerVerifier.verifyCaller(context);

    if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "exec")) {
      return execCommand(uri, projection, selection, selectionArgs, sortOrder);
    } else {
      // Forward everything else to the viso provider.
      String newUri = StringUtils.replace(uri.toString(), "com.scm.contentprovider", "com.viso.contentprovider");
      return getContext().getContentResolver().query(Uri.parse(newUri), projection, selection, selectionArgs,
          sortOrder);
    }
  }

  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable Bundle extras) {
    Context context = getContext();
    CallerVerifier.verifyCaller(context);
    String newUri = StringUtils.replace(uri.toString(), "com.scm.contentprovider", "com.viso.contentprovider");
    return getContext().getApplicationContext().getContentResolver().update(Uri.parse(newUri), values, extras);
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
    Context context = getContext();

    CallerVerifier.verifyCaller(context);

    String newUri = StringUtils.replace(uri.toString(), "com.scm.contentprovider", "com.viso.contentprovider");
    return getContext().getContentResolver().update(Uri.parse(newUri), values, where, selectionArgs);
  }
}
