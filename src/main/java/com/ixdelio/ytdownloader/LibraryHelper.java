/*
 * Builds lists of local video and audio items for a media library screen. It prefers MediaStore
 * queries and falls back to listing the VideoDownloader folder under Movies or Music directly.
 * Each public loader picks a query by SDK level and granted permissions; a query that throws
 * returns null, and only then does the caller fall back to the file scan. Permission helpers
 * decide what to request and whether video access on Android 14+ is only partial, with the picker
 * outcome stored in the "vd_library" shared preferences. Formatting helpers turn a Track's
 * duration, size and date into one subtitle line, and snaplySignature gives a cheap change marker
 * for the app's folders.
 */
package com.ixdelio.ytdownloader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LibraryHelper {

  /**
   * Holder filled by every loader. uri is a content URI built from the MediaStore id, or a file
   * URI on the path-based routes. durationMs is -1 when unknown, which is always the case after a
   * file scan. sizeBytes and dateMs are 0 when unknown. dateMs is epoch milliseconds.
   */
  public static class Track {
    public String uri;
    public String title;
    public long durationMs;
    public long sizeBytes;
    public long dateMs;
    public boolean isVideo;
  }

  /**
   * Which videos come back depends on SDK level and access, as decided in load; the result may be
   * the whole library or only the app's folder.
   */
  public static List<Track> loadVideos(Context ctx) {
    return load(ctx, true);
  }

  public static List<Track> loadAudio(Context ctx) {
    return load(ctx, false);
  }

  // يعرض كل ما سنابلي حفظه من الفيديو
  public static List<Track> loadSnaplyVideos(Context ctx) {
    return loadSnaply(ctx, true);
  }

  // يعرض كل ما سنابلي حفظه من الصوت
  public static List<Track> loadSnaplyAudio(Context ctx) {
    return loadSnaply(ctx, false);
  }

  // يقرأ ملفات مجلد VideoDownloader عبر MediaStore؛ وعند الفشل يمسح المجلد مباشرة.
  private static List<Track> loadSnaply(Context ctx, boolean video) {
    List<Track> mediaStore;
    // Either query returns null only when it throws. An empty list from a successful query is
    // returned as is and does not trigger the direct folder scan.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      mediaStore = queryStoreSnaply(ctx, video);
      if (mediaStore != null) return mediaStore;
    } else {
      mediaStore = queryStoreOldSnaply(ctx, video);
      if (mediaStore != null) return mediaStore;
    }
    return listFiles(video);
  }

  private static List<Track> queryStoreSnaply(Context ctx, boolean video) {
    try {
      Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] proj = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.RELATIVE_PATH,
      };
      // The prefix LIKE has no trailing slash, so it also matches files in subfolders of
      // VideoDownloader.
      String sel = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
      String[] args = { video ? "Movies/VideoDownloader%" : "Music/VideoDownloader%" };
      Cursor cursor = ctx.getContentResolver().query(collection, proj, sel, args, MediaStore.MediaColumns.DATE_ADDED + " DESC");
      List<Track> out = new ArrayList<>();
      if (cursor != null) {
        // _ID and DISPLAY_NAME are required, and a missing one throws into the catch, giving null
        // and the file-scan fallback. The other columns are optional; an index of -1 leaves the
        // defaults -1 or 0.
        int iId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int iName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int iDur = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
        int iSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int iDate = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        while (cursor.moveToNext()) {
          Track t = new Track();
          t.uri = ContentUris.withAppendedId(collection, cursor.getLong(iId)).toString();
          t.title = cursor.getString(iName);
          if (t.title == null || t.title.isEmpty()) t.title = "Snaply";
          t.durationMs = iDur >= 0 ? cursor.getLong(iDur) : -1;
          t.sizeBytes = iSize >= 0 ? cursor.getLong(iSize) : 0;
          // DATE_ADDED is in seconds, so 1700000000 becomes 1700000000000 ms, matching the
          // lastModified milliseconds used by the file scan.
          t.dateMs = iDate >= 0 ? cursor.getLong(iDate) * 1000L : 0;
          t.isVideo = video;
          out.add(t);
        }
        cursor.close();
      }
      return out;
    } catch (Throwable e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  private static List<Track> queryStoreOldSnaply(Context ctx, boolean video) {
    try {
      Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] proj = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATA,
      };
      String sel = MediaStore.MediaColumns.DATA + " LIKE ?";
      // Before Q there is no RELATIVE_PATH, so the absolute _data path is matched. The leading %
      // allows any storage root, and the trailing "/%" keeps only entries inside the folder or its
      // subfolders.
      String like = video ? "%/Movies/VideoDownloader/%" : "%/Music/VideoDownloader/%";
      Cursor cursor = ctx.getContentResolver().query(collection, proj, sel, new String[] { like }, MediaStore.MediaColumns.DATE_ADDED + " DESC");
      List<Track> out = new ArrayList<>();
      if (cursor != null) {
        int iId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int iName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int iDur = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
        int iSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int iDate = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        int iData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        while (cursor.moveToNext()) {
          Track t = new Track();
          String path = iData >= 0 ? cursor.getString(iData) : null;
          // The URI here is built from the file path, so a row without a path cannot be opened and
          // is skipped rather than added.
          if (path == null || path.isEmpty()) continue;
          t.uri = Uri.fromFile(new File(path)).toString();
          t.title = cursor.getString(iName);
          if (t.title == null || t.title.isEmpty()) t.title = new File(path).getName();
          t.durationMs = iDur >= 0 ? cursor.getLong(iDur) : -1;
          t.sizeBytes = iSize >= 0 ? cursor.getLong(iSize) : 0;
          t.dateMs = iDate >= 0 ? cursor.getLong(iDate) * 1000L : 0;
          t.isVideo = video;
          out.add(t);
        }
        cursor.close();
      }
      return out;
    } catch (Throwable e) {
      return null;
    }
  }

  private static List<Track> load(Context ctx, boolean video) {
    // Android 10+: نقرأ MediaStore كاملًا إن وُجد الوصول، وإلا مجلدات Movies/Music فقط.
    // Android 9 وأقدم: فقط عند الإذن. عند الفشل نسقط إلى المسح المباشر.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      // On Q+, broad access means no path filter (selAll true). Without it, the query is limited
      // to paths starting with Movies or Music.
      List<Track> got = queryStore(ctx, video, video ? hasVideoLibraryAccess(ctx) : hasAudioPermission(ctx));
      if (got != null) return got;
    } else if (hasMediaPermission(ctx)) {
      List<Track> got = queryStoreOld(ctx, video);
      if (got != null) return got;
    }
    return listFiles(video);
  }

  // إذن الفيديو وحده.
  public static boolean hasVideoPermission(Context ctx) {
    try {
      // Android 13+ uses the split READ_MEDIA_VIDEO permission; older versions use
      // READ_EXTERNAL_STORAGE. A failing check reports false.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
      }
      return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      return false;
    }
  }

  // وصول إلى مكتبة الفيديو: إذن الفيديو أو نتيجة الاختيار الجزئي.
  public static boolean hasVideoLibraryAccess(Context ctx) {
    return hasVideoPermission(ctx) || hasVideoPickerOutcome(ctx);
  }

  /**
   * Audio counterpart of hasVideoPermission: READ_MEDIA_AUDIO on 13+, READ_EXTERNAL_STORAGE
   * before. Any exception gives false.
   */
  public static boolean hasAudioPermission(Context ctx) {
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
      }
      return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * On 13+ both video and audio must be granted; earlier, one storage permission covers both. load
   * calls this only below Q, so there only the storage branch applies.
   */
  public static boolean hasMediaPermission(Context ctx) {
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        return ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED
            && ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
      }
      return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Same split as the checks above. It returns two entries on 13+ and one earlier, which
   * neededOpenPermissions filters down to the missing ones.
   */
  public static String[] neededMediaPermissions() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      return new String[] {
        android.Manifest.permission.READ_MEDIA_VIDEO,
        android.Manifest.permission.READ_MEDIA_AUDIO,
      };
    }
    return new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE };
  }

  // قبل Android 13 لا يلزم إذن الإشعارات، فيُرجَع true.
  public static boolean hasNotificationPermission(Context ctx) {
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        return ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  // الأذونات الناقصة: أذونات الوسائط، وإذن الإشعارات على Android 13+.
  public static String[] neededOpenPermissions(Context ctx) {
    // Because the list is filled in place, an exception midway returns only the permissions found
    // missing before the failure.
    java.util.ArrayList<String> need = new java.util.ArrayList<>();
    try {
      for (String p : neededMediaPermissions()) {
        if (ctx.checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          need.add(p);
        }
      }
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
          && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
              != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        need.add(android.Manifest.permission.POST_NOTIFICATIONS);
      }
    } catch (Throwable ignored) {
    }
    return need.toArray(new String[0]);
  }

  // هل يُظهر MediaStore ثلاثة فيديوهات على الأقل خارج مجلّد تطبيقنا؟
  // (يُفحص حتى 500 صف؛ قبل Android 14 يُعدّ الوصول كاملًا.)
  public static boolean listingProvesFullVideoAccess(Context ctx) {
    // Before Android 14 there is no partial video grant, so access is treated as full without
    // querying.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    Cursor c = null;
    try {
      c = ctx.getContentResolver().query(
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.MediaColumns.RELATIVE_PATH },
          null,
          null,
          MediaStore.MediaColumns.DATE_ADDED + " DESC");
      if (c == null) return false;
      int iPath = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
      if (iPath < 0) return false;
      // others counts rows outside the app folder and scanned caps the work at 500 rows. For
      // example, rows from VideoDownloader, then three from DCIM, return true on the fifth row.
      // Fewer than three outside rows in the first 500 returns false.
      int others = 0;
      int scanned = 0;
      while (c.moveToNext() && scanned < 500) {
        scanned++;
        String path = c.getString(iPath);
        // A null path counts as an outside row. Only paths starting with the app folder prefix are
        // skipped.
        if (path != null && path.startsWith("Movies/VideoDownloader")) continue;
        others++;
        if (others >= 3) return true;
      }
      return false;
    } catch (Throwable t) {
      return false;
    } finally {
      if (c != null) {
        try { c.close(); } catch (Throwable ignored) {}
      }
    }
  }

  // على Android 14+: إذن الفيديو والاختيار الجزئي ممنوحان، ولا دليل من القائمة على وصول كامل.
  public static boolean isVideoLimitedSuspect(Context ctx) {
    try {
      // Limited access is suspected only when both READ_MEDIA_VIDEO and
      // READ_MEDIA_VISUAL_USER_SELECTED are granted and the listing shows fewer than three outside
      // videos. Any failure reports false.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
      if (ctx.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
      if (ctx.checkSelfPermission(
              android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
      return !listingProvesFullVideoAccess(ctx);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Key in the "vd_library" preferences, written by recordVideoPickerOutcome and read by
   * hasVideoPickerOutcome. Both must use the same file name and key.
   */
  private static final String PREF_VIDEO_PICKER = "videoPickerOutcome";

  // على Android 14+: الاختيار الجزئي ممنوح، أو نتيجة منتقي الفيديو المحفوظة في التفضيلات.
  public static boolean hasVideoPickerOutcome(Context ctx) {
    try {
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
      // A granted partial-selection permission counts on its own, without reading the preferences.
      // The stored flag is the fallback and defaults to false.
      if (ctx.checkSelfPermission(
              android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
          == android.content.pm.PackageManager.PERMISSION_GRANTED) return true;
      return ctx.getSharedPreferences("vd_library", Context.MODE_PRIVATE)
          .getBoolean(PREF_VIDEO_PICKER, false);
    } catch (Throwable t) {
      return false;
    }
  }

  // يحفظ نتيجة منتقي الفيديو في التفضيلات.
  public static void recordVideoPickerOutcome(Context ctx, boolean outcome) {
    try {
      // apply() writes in the background. Any failure is swallowed, so a later
      // hasVideoPickerOutcome may still see the old value.
      ctx.getSharedPreferences("vd_library", Context.MODE_PRIVATE)
          .edit().putBoolean(PREF_VIDEO_PICKER, outcome).apply();
    } catch (Throwable t) {}
  }

  /**
   * True only when neededOpenPermissions returns an empty array. That array holds only the entries
   * collected before any exception.
   */
  public static boolean hasAllOpenPermissions(Context ctx) {
    return neededOpenPermissions(ctx).length == 0;
  }

  // null عند الفشل → يفعّل المسح المباشر. selAll: لا شرط مسار.
  private static List<Track> queryStore(Context ctx, boolean video, boolean selAll) {
    // دائمًا وسائط عامة؛ قيد المجلد اختياري (Movies/Music كاملين).
    try {
      Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] proj = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.RELATIVE_PATH,
      };
      // With selAll the selection and its arguments are both null, so every row of the collection
      // is returned. Otherwise rows must have a relative path starting with Movies or Music.
      String sel = selAll ? null : MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
      String[] args = selAll ? null : new String[] { video ? "Movies%" : "Music%" };
      Cursor cursor = ctx.getContentResolver().query(
          collection, proj, sel, args, MediaStore.MediaColumns.DATE_ADDED + " DESC");
      List<Track> out = new ArrayList<>();
      if (cursor != null) {
        int iId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int iName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int iDur = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
        int iSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int iDate = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        while (cursor.moveToNext()) {
          Track t = new Track();
          t.uri = ContentUris.withAppendedId(collection, cursor.getLong(iId)).toString();
          t.title = cursor.getString(iName);
          // Rows without a display name get the fixed title "Snaply" here, while the path-based
          // queries use the file name instead.
          if (t.title == null || t.title.isEmpty()) t.title = "Snaply";
          t.durationMs = iDur >= 0 ? cursor.getLong(iDur) : -1L;
          t.sizeBytes = iSize >= 0 ? cursor.getLong(iSize) : 0L;
          t.dateMs = iDate >= 0 ? cursor.getLong(iDate) * 1000L : 0L;
          t.isVideo = video;
          out.add(t);
        }
        cursor.close();
      }
      return out;
    } catch (Throwable e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  private static List<Track> queryStoreOld(Context ctx, boolean video) {
    // Android 9 وأقدم: كل الوسائط عبر عمود _data، ويُتخطّى ما لا مسار له.
    try {
      Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] proj = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATA,
      };
      // No selection is applied, so the whole collection is read, newest first by DATE_ADDED.
      Cursor cursor = ctx.getContentResolver().query(
          collection, proj, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
      List<Track> out = new ArrayList<>();
      if (cursor != null) {
        int iId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int iName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int iDur = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
        int iSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int iDate = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        int iData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        while (cursor.moveToNext()) {
          Track t = new Track();
          String path = iData >= 0 ? cursor.getString(iData) : null;
          if (path == null || path.isEmpty()) continue;
          File f = new File(path);
          t.uri = Uri.fromFile(f).toString();
          t.title = cursor.getString(iName);
          // A missing display name falls back to the last segment of the _data path.
          if (t.title == null || t.title.isEmpty()) t.title = f.getName();
          t.durationMs = iDur >= 0 ? cursor.getLong(iDur) : -1L;
          t.sizeBytes = iSize >= 0 ? cursor.getLong(iSize) : 0L;
          t.dateMs = iDate >= 0 ? cursor.getLong(iDate) * 1000L : 0L;
          t.isVideo = video;
          out.add(t);
        }
        cursor.close();
      }
      return out;
    } catch (Throwable e) {
      return null;
    }
  }

  // يمسح Movies/VideoDownloader أو Music/VideoDownloader مباشرة، الأحدث أولًا.
  @SuppressWarnings("deprecation")
  private static List<Track> listFiles(boolean video) {
    List<Track> out = new ArrayList<>();
    try {
      // Uses the public Movies or Music directory, plus the VideoDownloader subfolder.
      String name = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
      File dir = new File(Environment.getExternalStoragePublicDirectory(name), "VideoDownloader");
      // listFiles returns null when the folder does not exist or cannot be read, and the result is
      // then an empty list.
      File[] files = dir.listFiles();
      if (files != null) {
        for (File f : files) {
          // Only regular files directly inside the folder are added; subfolders are not walked.
          if (!f.isFile()) continue;
          Track t = new Track();
          t.uri = Uri.fromFile(f).toString();
          t.title = f.getName();
          t.durationMs = -1L;
          t.sizeBytes = f.length();
          t.dateMs = f.lastModified();
          t.isVideo = video;
          out.add(t);
        }
      }
    } catch (Throwable ignored) {}
    // The MediaStore routes get their order from the query, but a directory listing has none, so
    // it is sorted here by dateMs, descending.
    Collections.sort(out, new Comparator<Track>() {
      @Override public int compare(Track a, Track b) { return Long.compare(b.dateMs, a.dateMs); }
    });
    return out;
  }

  // بصمة خفيفة لكشف التغيير في مجلدي سنابلي: العدد:أحدث تاريخ إضافة.
  @SuppressWarnings("deprecation")
  public static String snaplySignature(Context ctx) {
    try {
      long count = 0, latest = 0;
      // Video and audio counts are summed, and latest is the largest DATE_ADDED across both, in
      // ms. For example, 3 videos and 2 audio files whose newest was added at 1700000000 s give
      // "5:1700000000000".
      for (boolean video : new boolean[] { true, false }) {
        Uri collection = video
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED };
        Cursor c = null;
        try {
          // The folder filters match those in queryStoreSnaply and queryStoreOldSnaply, so the
          // signature tracks the same rows those loaders list.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            c = ctx.getContentResolver().query(collection, proj,
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                new String[] { video ? "Movies/VideoDownloader%" : "Music/VideoDownloader%" }, null);
          } else {
            c = ctx.getContentResolver().query(collection, proj,
                MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[] { video ? "%/Movies/VideoDownloader/%" : "%/Music/VideoDownloader/%" }, null);
          }
          if (c != null) {
            int iDate = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            while (c.moveToNext()) {
              count++;
              if (iDate >= 0) {
                long d = c.getLong(iDate) * 1000L;
                if (d > latest) latest = d;
              }
            }
          }
        } catch (Throwable ignored) {
          // فشل مجموعة واحدة لا يُلغي البصمة؛ ننتقل إلى التالية.
        } finally {
          if (c != null) {
            try { c.close(); } catch (Throwable ignored) {}
          }
        }
      }
      return count + ":" + latest;
    } catch (Throwable t) {
      // Only a failure outside the per-collection try reaches here, and then the result is null
      // instead of a signature.
      return null;
    }
  }

  /**
   * Splits whole seconds into hours, minutes and seconds, and shows hours only when nonzero. For
   * example, 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". A negative value, the
   * unknown-duration marker, gives "".
   */
  public static String fmtDuration(long ms) {
    if (ms < 0) return "";
    long s = ms / 1000;
    long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
    if (h > 0) return String.format("%d:%02d:%02d", h, m, sec);
    return String.format("%d:%02d", m, sec);
  }

  /**
   * Uses binary units. 1.5 × 2^30 bytes gives "1.5 GB", and 150 MiB gives "150 MB" with no decimal
   * from 100 MB up. 5 MiB gives "5.0 MB", and 0 gives "0.0 MB".
   */
  public static String fmtSize(long bytes) {
    if (bytes >= 1_073_741_824L) return String.format("%.1f GB", bytes / 1_073_741_824.0);
    double mb = bytes / 1_048_576.0;
    return String.format(mb >= 100 ? "%.0f MB" : "%.1f MB", mb);
  }

  /**
   * Zero or negative, the unknown-date marker, gives "". A new formatter is made on each call,
   * with month names in the default locale.
   */
  public static String fmtDate(long ms) {
    if (ms <= 0) return "";
    try {
      return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(ms));
    } catch (Throwable t) {
      return "";
    }
  }

  // يبني سطر التفاصيل: المدة • الحجم • التاريخ (يُحذف ما لا قيمة له).
  public static String subtitle(Track t) {
    // Each non-empty part is appended with a trailing separator, and the trailing separator is
    // then trimmed.
    StringBuilder sb = new StringBuilder();
    String dur = fmtDuration(t.durationMs);
    if (!dur.isEmpty()) sb.append(dur).append(" • ");
    if (t.sizeBytes > 0) sb.append(fmtSize(t.sizeBytes)).append(" • ");
    String date = fmtDate(t.dateMs);
    if (!date.isEmpty()) sb.append(date);
    // For example, duration -1, size 5242880 and date 0 build "5.0 MB • ", which is trimmed to
    // "5.0 MB". When all three parts are missing, the result is "".
    String s = sb.toString();
    while (s.endsWith(" • ")) s = s.substring(0, s.length() - 3);
    return s;
  }
}
