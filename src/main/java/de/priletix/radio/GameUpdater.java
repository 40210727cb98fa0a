/*
 * Keeps an app-private copy of game files under files/games-ota and serves it in place of the
 * bundled assets. It fetches a server manifest that maps relative paths to a size and a SHA-256
 * hex hash. open and readText return the downloaded copy when state.json records it, and fall back
 * to the APK assets otherwise. install and uninstall change the installed and chosen unit sets
 * while holding WORK, and checkAsync starts a background thread that refreshes outdated files
 * within a byte budget. The path-to-hash map and both unit sets are static, loaded lazily from
 * state.json, changed under LOCK and written back by saveState after each change.
 */
package de.priletix.radio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lädt Spieledateien vom Server in den internen Speicher und liefert sie
 * anstelle der im APK enthaltenen Assets aus.
 */
final class GameUpdater {
  /**
   * serverManifest tries these two manifest locations on each host and picks between them.
   */
  private static final String LIVE_PATH = "/games-live/";
  private static final String BASE_PATH = "/android-app/assets/games/";
  /**
   * Byte budget for one background run: 120 × 1024 × 1024 = 125,829,120 bytes. The games.json
   * catalog is not charged against it.
   */
  private static final long TOTAL_LIMIT = 120L * 1024 * 1024;
  private static final long MIN_INTERVAL_MS = 10 * 60 * 1000L;
  /**
   * Set while a background check thread is alive, so at most one such thread runs at a time.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  private static volatile long lastRun = 0;
  /**
   * Guards loading the state, moving downloaded files into place and writing state.json.
   */
  private static final Object LOCK = new Object();
  private static File stateRoot;
  /**
   * Maps a path relative to games/ (for example "unit/file") to the hash of the copy on disk. It
   * is cached together with stateRoot, so a different files directory causes a reload.
   */
  private static Map<String, String> state;
  /**
   * installed holds units the updater fetched that are not bundled, which makes them removable.
   * chosen holds the units the user installed directly; they are the roots of the dependency
   * closure.
   */
  private static final Set<String> installed = Collections.synchronizedSet(new TreeSet<>());
  private static final Set<String> chosen = Collections.synchronizedSet(new TreeSet<>());
  /**
   * Serialises install, uninstall and the background run. run uses tryLock and skips its work when
   * the lock is held.
   */
  private static final ReentrantLock WORK = new ReentrantLock();
  /**
   * Caches, per folder, whether the APK assets contain anything under games/<folder>.
   */
  private static final Map<String, Boolean> inApk = new ConcurrentHashMap<>();
  private static volatile Set<String> apkUnits;
  /**
   * Starts at -1 so the first knownManifest call parses, even when the cache file is absent and
   * its stamp is 0.
   */
  private static volatile long knownStamp = -1L;
  private static volatile JSONObject knownCache;
  /** Wird aufgerufen, nachdem eine Hintergrundprüfung Dateien ersetzt hat. */
  static volatile Runnable onChanged;

  private GameUpdater() {}

  /**
   * Receives the bytes finished so far and the byte total of the whole install.
   */
  interface Progress {
    void update(long done, long total);
  }

  private static File root(Context ctx) {
    return new File(ctx.getFilesDir(), "games-ota");
  }

  /**
   * From API level 28 the long version code is read and cast to int. Any failure yields 0. state()
   * compares this value with the stored "apk" field to detect an app update.
   */
  private static int versionCode(Context ctx) {
    try {
      PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Loads state.json once per root. When the stored app version differs from the current one, only
   * files of updater-installed units are kept; the other files are deleted from disk so the new
   * APK's assets take over, and the trimmed state is saved. Any exception wipes the whole
   * directory and starts empty.
   */
  private static Map<String, String> state(Context ctx) {
    synchronized (LOCK) {
      File targetRoot = root(ctx);
      if (state != null && targetRoot.equals(stateRoot)) return state;
      Map<String, String> result = new ConcurrentHashMap<>();
      try {
        File file = new File(targetRoot, "state.json");
        // The sets are cleared before reading so a reload cannot merge in stale entries.
        installed.clear();
        chosen.clear();
        if (file.isFile()) {
          JSONObject json = new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
          strings(json.optJSONArray("installed"), installed);
          strings(json.optJSONArray("chosen"), chosen);
          JSONObject loaded = json.optJSONObject("files");
          boolean keepFiles = json.optInt("apk", -1) == versionCode(ctx);
          if (loaded != null) {
            Iterator<String> keys = loaded.keys();
            while (keys.hasNext()) {
              String path = keys.next();
              // For example, "chess/board.png" survives an app update when "chess" is in
              // installed.
              if (keepFiles || installed.contains(unitOf(path))) {
                result.put(path, loaded.optString(path));
              } else {
                new File(targetRoot, "games/" + path).delete();
              }
            }
          }
          // Rewrites the state only when entries may have been dropped.
          if (!keepFiles) saveState(ctx, result);
        }
      } catch (Exception ignored) {
        deleteTree(targetRoot);
        result.clear();
        installed.clear();
        chosen.clear();
      }
      state = result;
      stateRoot = targetRoot;
      return result;
    }
  }

  /**
   * Writes to a .part file first and then renames it, so a reader never parses a half-written
   * state.json. If the rename fails, the old target is deleted and the rename is tried once more;
   * a second failure throws.
   */
  private static void saveState(Context ctx, Map<String, String> targetState) throws Exception {
    JSONObject files = new JSONObject();
    for (Map.Entry<String, String> entry : targetState.entrySet()) files.put(entry.getKey(), entry.getValue());
    JSONObject json = new JSONObject()
      .put("apk", versionCode(ctx))
      .put("files", files)
      .put("installed", new JSONArray(new ArrayList<>(installed)))
      .put("chosen", new JSONArray(new ArrayList<>(chosen)));
    File targetRoot = root(ctx);
    targetRoot.mkdirs();
    File temp = new File(targetRoot, "state.json.part");
    try (FileOutputStream stream = new FileOutputStream(temp)) {
      stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
    File target = new File(targetRoot, "state.json");
    if (!temp.renameTo(target)) {
      target.delete();
      if (!temp.renameTo(target)) throw new IOException("state.json");
    }
  }

  /** Liest bevorzugt Updater-Dateien, andernfalls die im APK enthaltenen Assets. */
  static InputStream open(Context ctx, String path) throws IOException {
    // Only paths under games/ that contain no ".." are redirected to the updater directory.
    if (path.startsWith("games/") && !path.contains("..")) {
      String relative = path.substring("games/".length());
      // The downloaded copy is used only when the state records the path and the file exists;
      // otherwise the bundled asset is opened.
      if (state(ctx).containsKey(relative)) {
        File candidate = new File(root(ctx), "games/" + relative);
        if (candidate.isFile()) return new FileInputStream(candidate);
      }
    }
    return ctx.getAssets().open(path);
  }

  static String readText(Context ctx, String path) throws IOException {
    try (InputStream stream = open(ctx, path)) {
      return new String(readAll(stream), StandardCharsets.UTF_8);
    }
  }

  /**
   * "abc/def" gives "abc"; "abc" and "/abc" both give "".
   */
  static String folderOf(String unit) {
    if (unit == null) return "";
    int index = unit.indexOf('/');
    return index > 0 ? unit.substring(0, index) : "";
  }

  /**
   * A unit counts as installed when the updater installed it or the APK bundles it. state(app) is
   * called only so that installed is loaded.
   */
  static boolean isInstalled(Context ctx, String unit) {
    if (unit == null || unit.isEmpty()) return false;
    Context app = ctx.getApplicationContext();
    state(app);
    return installed.contains(unit) || isInApk(app, unit);
  }

  /**
   * Only updater-installed units are removable; bundled units are not.
   */
  static boolean isRemovable(Context ctx, String unit) {
    state(ctx.getApplicationContext());
    return installed.contains(unit);
  }

  /** Umfang der Dateien, die beim Installieren der Spieleinheit geladen werden. */
  static long downloadSize(Context ctx, String unit) {
    Context app = ctx.getApplicationContext();
    JSONObject manifest = knownManifest(app);
    if (manifest == null) return 0;
    JSONObject files = manifest.optJSONObject("files");
    if (files == null) return 0;
    long total = 0;
    for (String current : closure(manifest, Collections.singleton(unit))) {
      // Bereits vorhandene Abhängigkeiten zählen nicht mit.
      if (!current.equals(unit) && isInstalled(app, current)) continue;
      Iterator<String> keys = files.keys();
      while (keys.hasNext()) {
        String path = keys.next();
        // The trailing slash keeps "chess" from matching "chess2/...".
        if (path.startsWith(current + "/")) {
          JSONArray info = files.optJSONArray(path);
          if (info != null) total += info.optLong(0);
        }
      }
    }
    return total;
  }

  /** Kompakte Größenanzeige für Dateiumfänge in Megabyte. */
  static String sizeLabel(long bytes) {
    // 524,288 bytes gives "< 1 MB"; 3,670,016 bytes is 3.5 and gives "3,5 MB" with a German
    // decimal comma; 16,000,000 bytes is about 15.26 and gives "15 MB"; zero or less gives "".
    if (bytes <= 0) return "";
    double megabytes = bytes / 1_048_576d;
    if (megabytes < 1) return "< 1 MB";
    if (megabytes < 10) return String.format(java.util.Locale.GERMANY, "%.1f MB", megabytes);
    return Math.round(megabytes) + " MB";
  }

  /** Installiert eine Spieleinheit samt Abhängigkeiten vom Server. */
  static void install(Context ctx, String baseUrl, String unit, Progress progress) throws Exception {
    Context app = ctx.getApplicationContext();
    // Unit names are limited to letters, digits, underscore, dot and hyphen, so a unit name
    // contains no slash.
    if (unit == null || !unit.matches("[A-Za-z0-9_.-]+")) throw new IOException("Unbekanntes Spiel");
    WORK.lock();
    try {
      // serverManifest returns the manifest together with the base URL it came from, and that URL
      // replaces the caller's.
      Object[] found = serverManifest(app, baseUrl);
      if (found == null) throw new IOException("Keine Verbindung zum Server");
      JSONObject manifest = (JSONObject) found[0];
      baseUrl = (String) found[1];
      JSONObject files = manifest.optJSONObject("files");
      if (files == null) throw new IOException("Dateiliste fehlt");
      Set<String> closure = closure(manifest, Collections.singleton(unit));
      // The requested unit must own at least one file in the manifest; otherwise the install fails
      // before anything is downloaded.
      boolean foundUnit = false;
      Iterator<String> unitKeys = files.keys();
      while (unitKeys.hasNext()) {
        if (unitKeys.next().startsWith(unit + "/")) {
          foundUnit = true;
          break;
        }
      }
      if (!foundUnit) throw new IOException("Spiel nicht auf dem Server");
      Map<String, String> storedState = state(app);
      // The bundled manifest lets haveHash recognise files whose APK copy already matches.
      JSONObject assetFiles = bundledFiles(app);
      List<String> neededFiles = new ArrayList<>();
      long total = 0;
      Iterator<String> keys = files.keys();
      while (keys.hasNext()) {
        String path = keys.next();
        if (!safePath(path)) continue;
        String fileUnit = unitOf(path);
        if (!closure.contains(fileUnit)) continue;
        JSONArray info = files.optJSONArray(path);
        // Nur Dateien mit gültigem, abweichendem Hash nachladen.
        if (info == null || info.length() < 2 || info.optString(1).length() != 64
            || info.optString(1).equals(haveHash(app, storedState, assetFiles, path))) {
          continue;
        }
        neededFiles.add(path);
        total += info.optLong(0);
      }
      // Staging directory, cleared before and after the install. Every file is downloaded and
      // verified there before any installed file is replaced.
      File tmp = new File(root(app), ".tmp-install");
      deleteTree(tmp);
      List<File> downloaded = new ArrayList<>();
      long[] done = {0};
      if (progress != null) progress.update(0, total);
      try {
        for (String path : neededFiles) {
          JSONArray info = files.getJSONArray(path);
          File temp = new File(tmp, path);
          temp.getParentFile().mkdirs();
          // base and finalTotal are copies the lambda can capture. Progress is the bytes of
          // finished files plus the bytes read of the current file.
          long base = done[0];
          long finalTotal = total;
          // The query holds the first 12 hex characters of the hash, so the URL changes whenever
          // the content changes.
          download(baseUrl + encodePath(path) + "?v=" + info.getString(1).substring(0, 12),
            temp, info.optLong(0), info.getString(1),
            progress == null ? null : complete -> progress.update(base + complete, finalTotal));
          done[0] += info.optLong(0);
          downloaded.add(temp);
        }
        // The files are moved, recorded and saved to state.json within one LOCK section.
        synchronized (LOCK) {
          for (int item = 0; item < neededFiles.size(); item++) {
            String path = neededFiles.get(item);
            File target = new File(root(app), "games/" + path);
            target.getParentFile().mkdirs();
            // The old file is deleted first because the rename may fail when the target exists.
            target.delete();
            if (!downloaded.get(item).renameTo(target)) {
              throw new IOException("verschieben: " + path);
            }
            storedState.put(path, files.getJSONArray(path).getString(1));
          }
          // Only closure units that are not bundled become removable; the requested unit is
          // recorded as chosen.
          for (String current : closure) if (!isInApk(app, current)) installed.add(current);
          chosen.add(unit);
          saveState(app, storedState);
        }
      } finally {
        deleteTree(tmp);
      }
      if (progress != null) progress.update(total, total);
    } finally {
      WORK.unlock();
    }
  }

  /** Entfernt ein Spiel und alle nun nicht mehr benötigten ladefähigen Abhängigkeiten. */
  static void uninstall(Context ctx, String unit) {
    Context app = ctx.getApplicationContext();
    WORK.lock();
    try {
      synchronized (LOCK) {
        Map<String, String> storedState = state(app);
        chosen.remove(unit);
        JSONObject manifest = knownManifest(app);
        Set<String> keep = manifest == null
          ? new HashSet<>(installed)
          : closure(manifest, new HashSet<>(chosen));
        // Limits keep to updater-installed units, since only those may be deleted.
        keep.retainAll(installed);
        // Ohne Manifest sind die Abhängigkeiten unbekannt; dann wird nichts gelöscht.
        if (manifest != null) {
          List<String> removable = new ArrayList<>(installed);
          for (String folder : removable) {
            if (!keep.contains(folder)) {
              installed.remove(folder);
              deleteTree(new File(root(app), "games/" + folder));
              Iterator<String> iterator = storedState.keySet().iterator();
              while (iterator.hasNext()) if (unitOf(iterator.next()).equals(folder)) iterator.remove();
            }
          }
        }
        // If saving fails, the old state would still list the deleted files, so it is dropped and
        // the next load starts empty.
        try { saveState(app, storedState); } catch (Exception e) { new File(root(app), "state.json").delete(); }
      }
    } finally {
      WORK.unlock();
    }
  }

  /**
   * Breadth-first walk over games.<unit>.deps. Roots are included even when the manifest does not
   * list them, and dependency names must match the unit pattern. Because add returns false on a
   * repeat, cycles end: a→[b] and b→[a, c] give {a, b, c}.
   */
  private static Set<String> closure(JSONObject manifest, Collection<String> roots) {
    Set<String> result = new TreeSet<>();
    JSONObject games = manifest.optJSONObject("games");
    ArrayDeque<String> queue = new ArrayDeque<>(roots);
    while (!queue.isEmpty()) {
      String unit = queue.poll();
      if (!result.add(unit) || games == null) continue;
      JSONObject game = games.optJSONObject(unit);
      JSONArray deps = game == null ? null : game.optJSONArray("deps");
      if (deps == null) continue;
      for (int index = 0; index < deps.length(); index++) {
        String dep = deps.optString(index);
        if (dep.matches("[A-Za-z0-9_.-]+")) queue.add(dep);
      }
    }
    return result;
  }

  /**
   * Returns the keys of the manifest's "games" object, or an empty set when it is absent.
   */
  private static Set<String> gameUnits(JSONObject manifest) {
    Set<String> result = new HashSet<>();
    JSONObject games = manifest == null ? null : manifest.optJSONObject("games");
    if (games != null) {
      Iterator<String> keys = games.keys();
      while (keys.hasNext()) result.add(keys.next());
    }
    return result;
  }

  /**
   * A folder counts as bundled when its asset listing is non-empty. The answer, including false
   * after an exception, is cached for the life of the process.
   */
  private static boolean isInApk(Context ctx, String folder) {
    Boolean found = inApk.get(folder);
    if (found == null) {
      try {
        String[] list = ctx.getAssets().list("games/" + folder);
        found = list != null && list.length > 0;
      } catch (Exception ignored) {
        found = false;
      }
      inApk.put(folder, found);
    }
    return found;
  }

  /**
   * Rejects relative climbs, absolute paths and names that begin with a dot.
   */
  private static boolean safePath(String path) {
    return !path.contains("..") && !path.startsWith("/") && !path.startsWith(".");
  }

  /**
   * Returns the hash of the copy currently served: the updater's recorded hash first, then the
   * bundled hash. A unit declared as a game in the bundled manifest but with no bundled files gets
   * null, so its files count as missing. null never equals a 64-character hash.
   */
  private static String haveHash(Context ctx, Map<String, String> targetState, JSONObject assetFiles, String path) {
    String updaterHash = targetState.get(path);
    if (updaterHash != null) return updaterHash;
    JSONArray embedded = assetFiles == null ? null : assetFiles.optJSONArray(path);
    if (embedded == null || embedded.length() < 2) return null;
    String unit = unitOf(path);
    if (gameUnitsCached(ctx).contains(unit) && !isInApk(ctx, unit)) return null;
    return embedded.optString(1);
  }

  /**
   * The bundled manifest is parsed once. A failure caches an empty set.
   */
  private static Set<String> gameUnitsCached(Context ctx) {
    Set<String> result = apkUnits;
    if (result == null) {
      try {
        result = gameUnits(new JSONObject(readAssetText(ctx, "games/manifest.json")));
      } catch (Exception ignored) {
        result = new HashSet<>();
      }
      apkUnits = result;
    }
    return result;
  }

  /**
   * Returns the "files" object of the bundled manifest, or null when it cannot be read.
   */
  private static JSONObject bundledFiles(Context ctx) {
    try {
      return new JSONObject(readAssetText(ctx, "games/manifest.json")).optJSONObject("files");
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Prefers the cached server manifest and falls back to the bundled one. It re-parses only when
   * the cache file's modification time changes, reads at most 20,000,000 bytes, and returns null
   * only when both sources fail.
   */
  private static JSONObject knownManifest(Context ctx) {
    File cache = new File(root(ctx), "server-manifest.json");
    long stamp = cache.isFile() ? cache.lastModified() : 0L;
    JSONObject cached = knownCache;
    if (cached != null && stamp == knownStamp) return cached;
    JSONObject result = null;
    if (stamp != 0L) {
      try {
        byte[] data = readAll(new FileInputStream(cache), 20_000_000);
        result = new JSONObject(new String(data, StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        result = null;
      }
    }
    if (result == null) {
      try {
        result = new JSONObject(readAssetText(ctx, "games/manifest.json"));
      } catch (Exception ignored) {
        return null;
      }
    }
    knownCache = result;
    knownStamp = stamp;
    return result;
  }

  /**
   * Stores the chosen manifest for knownManifest, which downloadSize and uninstall use. It writes
   * through a temporary file and ignores failures.
   */
  private static void rememberManifest(Context ctx, JSONObject manifest) {
    try {
      File targetRoot = root(ctx);
      targetRoot.mkdirs();
      File temp = new File(targetRoot, "server-manifest.json.part");
      try (FileOutputStream stream = new FileOutputStream(temp)) {
        stream.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
      }
      File target = new File(targetRoot, "server-manifest.json");
      target.delete();
      temp.renameTo(target);
    } catch (Exception ignored) {}
  }

  /**
   * Copies only entries that match the unit-name pattern.
   */
  private static void strings(JSONArray array, Set<String> target) {
    if (array == null) return;
    for (int index = 0; index < array.length(); index++) {
      String value = array.optString(index);
      if (value.matches("[A-Za-z0-9_.-]+")) target.add(value);
    }
  }

  static void checkAsync(Context ctx, String baseUrl) {
    checkAsync(ctx, baseUrl, MIN_INTERVAL_MS);
  }

  /**
   * The interval check runs before the compare-and-set, and lastRun is updated only when a thread
   * actually starts. onChanged runs on the background thread, and only when run reports downloads.
   */
  static void checkAsync(Context ctx, String baseUrl, long minIntervalMs) {
    Context context = ctx.getApplicationContext();
    long now = System.currentTimeMillis();
    if (now - lastRun < minIntervalMs) return;
    if (!RUNNING.compareAndSet(false, true)) return;
    lastRun = now;
    new Thread(() -> {
      try {
        if (run(context, baseUrl)) {
          Runnable action = onChanged;
          if (action != null) action.run();
        }
      } catch (Exception ignored) {
      } finally {
        RUNNING.set(false);
      }
    }, "game-updater").start();
  }

  /**
   * The timestamp query makes every request URL unique. Responses over 2,000,000 bytes, non-200
   * replies and parse errors all give null.
   */
  private static JSONObject manifest(String base) {
    try {
      byte[] data = get(base + "manifest.json?t=" + System.currentTimeMillis(), 2_000_000);
      return new JSONObject(new String(data, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Collects the first path segment of each file key. A key without a slash, such as "games.json",
   * counts as its own unit.
   */
  private static Set<String> units(JSONObject manifest) {
    Set<String> result = new HashSet<>();
    JSONObject files = manifest.optJSONObject("files");
    if (files == null) return result;
    Iterator<String> keys = files.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      int index = key.indexOf('/');
      result.add(index >= 0 ? key.substring(0, index) : key);
    }
    return result;
  }

  /**
   * Decides whether the base manifest should replace the live one. When both carry a positive
   * source.time, the newer one wins. Otherwise it returns true if the base manifest has any unit
   * or file path that the live one lacks.
   */
  private static boolean missesGames(JSONObject live, JSONObject assets) {
    long liveTime = live.optJSONObject("source") != null ? live.optJSONObject("source").optLong("time") : 0;
    long assetTime = assets.optJSONObject("source") != null ? assets.optJSONObject("source").optLong("time") : 0;
    if (liveTime > 0 && assetTime > 0) return assetTime > liveTime;
    Set<String> have = units(live);
    for (String unit : units(assets)) if (!have.contains(unit)) return true;
    JSONObject liveFiles = live.optJSONObject("files");
    JSONObject assetFiles = assets.optJSONObject("files");
    if (liveFiles != null && assetFiles != null) {
      Iterator<String> keys = assetFiles.keys();
      while (keys.hasNext()) if (!liveFiles.has(keys.next())) return true;
    }
    return false;
  }

  /**
   * Tries the preferred host and then a fixed fallback host, and skips a host where both manifests
   * fail. The live manifest is used unless it is missing or missesGames prefers the base one. A
   * wrong version or a missing file list stops the search with null. A missing "games" object is
   * taken from the base manifest, and the result is cached to disk.
   */
  private static Object[] serverManifest(Context ctx, String preferred) {
    String[] bases = {preferred, "https://www.sample-host.example"};
    for (String base : bases) {
      JSONObject live = manifest(base + LIVE_PATH);
      JSONObject assets = manifest(base + BASE_PATH);
      if (live == null && assets == null) continue;
      String chosenBase = base + LIVE_PATH;
      if (live == null || (assets != null && missesGames(live, assets))) {
        chosenBase = base + BASE_PATH;
        live = assets;
      }
      if (live.optInt("version", 0) != 1 || live.optJSONObject("files") == null) break;
      if (live.optJSONObject("games") == null && assets != null && assets.optJSONObject("games") != null) {
        try { live.put("games", assets.getJSONObject("games")); } catch (Exception ignored) {}
      }
      rememberManifest(ctx, live);
      return new Object[] {live, chosenBase};
    }
    return null;
  }

  /**
   * Returns false at once when an install or uninstall holds WORK.
   */
  private static boolean run(Context ctx, String baseUrl) throws Exception {
    if (!WORK.tryLock()) return false;
    try {
      return runLocked(ctx, baseUrl);
    } finally {
      WORK.unlock();
    }
  }

  /**
   * Picks files whose server hash differs from the served copy, groups them by unit, and downloads
   * whole units smallest-first until the budget runs out. It returns true when any unit was
   * applied.
   */
  private static boolean runLocked(Context ctx, String baseUrl) throws Exception {
    Object[] found = serverManifest(ctx, baseUrl);
    if (found == null) return false;
    JSONObject manifest = (JSONObject) found[0];
    String base = (String) found[1];
    JSONObject files = manifest.optJSONObject("files");
    if (files == null || files.length() == 0) return false;

    JSONObject assetFiles = bundledFiles(ctx);
    Map<String, String> fileState = state(ctx);
    Set<String> allUnits = gameUnits(manifest);
    allUnits.addAll(gameUnitsCached(ctx));
    Set<String> neededUnits = new HashSet<>(installed);
    neededUnits.addAll(closure(manifest, new HashSet<>(chosen)));
    Map<String, List<String>> updateUnits = new HashMap<>();
    Map<String, Long> sizes = new HashMap<>();
    Map<String, String> newHashes = new HashMap<>();
    Iterator<String> fileKeys = files.keys();
    while (fileKeys.hasNext()) {
      String path = fileKeys.next();
      if (!safePath(path)) continue;
      String unit = unitOf(path);
      // Skips declared games that are neither installed, in the chosen closure nor bundled, so
      // optional games are never fetched in the background.
      if (allUnits.contains(unit) && !neededUnits.contains(unit) && !isInApk(ctx, unit)) continue;
      JSONArray entry = files.optJSONArray(path);
      if (entry == null || entry.length() < 2) continue;
      String hash = entry.optString(1);
      String have = haveHash(ctx, fileState, assetFiles, path);
      if (hash.length() != 64 || hash.equals(have)) continue;
      int slash = path.indexOf('/');
      String updateUnit = slash < 0 ? path : path.substring(0, slash);
      updateUnits.computeIfAbsent(updateUnit, ignored -> new ArrayList<>()).add(path);
      sizes.put(path, entry.optLong(0));
      newHashes.put(path, hash);
    }
    if (updateUnits.isEmpty()) return false;

    // Units that already have some version on the device: entries in the updater state, plus
    // bundled entries for non-game units or bundled games. Skipping a tracked unit leaves an older
    // copy in place, while skipping an untracked one leaves it missing.
    Set<String> tracked = new HashSet<>();
    for (String path : fileState.keySet()) tracked.add(unitOf(path));
    if (assetFiles != null) {
      Iterator<String> keys = assetFiles.keys();
      while (keys.hasNext()) {
        String unit = unitOf(keys.next());
        // Einheiten, von denen bereits eine Fassung auf dem Gerät vorhanden ist.
        if (!allUnits.contains(unit) || isInApk(ctx, unit)) tracked.add(unit);
      }
    }

    Map<String, Long> unitSizes = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : updateUnits.entrySet()) {
      long total = 0;
      for (String path : entry.getValue()) total += sizes.get(path);
      unitSizes.put(entry.getKey(), total);
    }

    File tmp = new File(root(ctx), ".tmp");
    deleteTree(tmp);
    // Sorted by total size, then by name. With sizes 30, 50 and 60 MB and a 120 MB budget, 30 and
    // 50 are applied (40 MB left) and 60 is skipped.
    List<String> order = new ArrayList<>(updateUnits.keySet());
    order.remove("games.json");
    Collections.sort(order, (left, right) -> {
      int bySize = Long.compare(unitSizes.get(left), unitSizes.get(right));
      if (bySize != 0) return bySize;
      return left.compareTo(right);
    });
    // games.json kommt zuletzt und wird nur übernommen, wenn keine fehlende Einheit ausgelassen wurde.
    if (updateUnits.containsKey("games.json")) order.add("games.json");
    long budget = TOTAL_LIMIT;
    boolean downloaded = false;
    boolean updaterComplete = true;
    for (String unit : order) {
      boolean catalog = "games.json".equals(unit);
      if (catalog && !updaterComplete) continue;
      // A unit larger than the remaining budget is skipped; if it is untracked, the catalog is
      // withheld as well.
      if (!catalog && unitSizes.get(unit) > budget) {
        if (!tracked.contains(unit)) updaterComplete = false;
        continue;
      }
      List<String> filesInUnit = updateUnits.get(unit);
      List<File> pending = new ArrayList<>();
      boolean complete = true;
      // Each unit is all or nothing: one failed file abandons the whole unit, and its earlier
      // downloads stay in tmp until the final cleanup.
      for (String path : filesInUnit) {
        File temp = new File(tmp, path);
        temp.getParentFile().mkdirs();
        try {
          download(base + encodePath(path) + "?v=" + newHashes.get(path).substring(0, 12),
            temp, sizes.get(path), newHashes.get(path));
          pending.add(temp);
        } catch (Exception ignored) {
          complete = false;
          break;
        }
      }
      if (!complete) {
        if (!tracked.contains(unit)) updaterComplete = false;
        continue;
      }
      synchronized (LOCK) {
        for (int index = 0; index < pending.size(); index++) {
          String path = filesInUnit.get(index);
          File target = new File(root(ctx), "games/" + path);
          target.getParentFile().mkdirs();
          target.delete();
          if (!pending.get(index).renameTo(target)) {
            throw new IOException("verschieben: " + path);
          }
          fileState.put(path, newHashes.get(path));
        }
        // Only declared, non-bundled games become removable installed units.
        if (allUnits.contains(unit) && !isInApk(ctx, unit)) installed.add(unit);
        saveState(ctx, fileState);
      }
      // The catalog is never charged against the budget.
      if (!catalog) budget -= unitSizes.get(unit);
      downloaded = true;
    }
    deleteTree(tmp);
    return downloaded;
  }

  private static String unitOf(String path) {
    int slash = path.indexOf('/');
    return slash < 0 ? path : path.substring(0, slash);
  }

  /**
   * Encodes each segment but keeps the slashes. URLEncoder turns spaces into "+", which is
   * replaced by "%20": "my game/a b.png" becomes "my%20game/a%20b.png".
   */
  private static String encodePath(String path) throws Exception {
    StringBuilder result = new StringBuilder();
    for (String part : path.split("/")) {
      if (result.length() > 0) result.append('/');
      result.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
    }
    return result.toString();
  }

  /**
   * Allows 12 s to connect and 30 s per read, and disables HTTP caching.
   */
  private static java.net.HttpURLConnection connect(String url) throws IOException {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(30_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestProperty("User-Agent", "StreamPlayerAndroid/1.3");
    return connection;
  }

  /**
   * Any status other than 200 throws; the body is capped at limit bytes.
   */
  private static byte[] get(String url, int limit) throws IOException {
    java.net.HttpURLConnection connection = connect(url);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      return readAll(connection.getInputStream(), limit);
    } finally {
      connection.disconnect();
    }
  }

  private static void download(String url, File target, long expectedSize, String expectedHash) throws Exception {
    download(url, target, expectedSize, expectedHash, null);
  }

  /** Meldet pro Datei die bisher gelesene Byte-Anzahl. */
  private interface Bytes {
    void read(long complete);
  }

  /**
   * Streams the body into target while updating a SHA-256 digest, and reports the running total
   * after each chunk. Afterwards it checks the size (only when expectedSize > 0) and compares the
   * lowercase hex digest exactly; on a mismatch it deletes target and throws.
   */
  private static void download(String url, File target, long expectedSize, String expectedHash, Bytes bytes) throws Exception {
    java.net.HttpURLConnection connection = connect(url);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0;
    try {
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream stream = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = stream.read(buffer)) > 0) {
          output.write(buffer, 0, count);
          digest.update(buffer, 0, count);
          total += count;
          if (bytes != null) bytes.read(total);
        }
      }
    } finally {
      connection.disconnect();
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", value));
    if ((expectedSize > 0 && total != expectedSize) || !hex.toString().equals(expectedHash)) {
      target.delete();
      throw new IOException("Prüfsumme stimmt nicht: " + target.getName());
    }
  }

  private static String readAssetText(Context ctx, String assetPath) throws IOException {
    try (InputStream stream = ctx.getAssets().open(assetPath)) {
      return new String(readAll(stream), StandardCharsets.UTF_8);
    }
  }

  private static byte[] readAll(InputStream stream) throws IOException {
    return readAll(stream, 8_000_000);
  }

  /**
   * Throws once more than limit bytes have accumulated, and closes the stream in every case.
   */
  private static byte[] readAll(InputStream stream, int limit) throws IOException {
    try (InputStream input = stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[16_384];
      int count;
      while ((count = input.read(buffer)) > 0) {
        output.write(buffer, 0, count);
        if (output.size() > limit) throw new IOException("zu groß");
      }
      return output.toByteArray();
    }
  }

  /**
   * Deletes depth-first, since a directory can be removed only when empty. Failed deletions are
   * ignored.
   */
  private static void deleteTree(File target) {
    if (target == null || !target.exists()) return;
    File[] children = target.listFiles();
    if (children != null) for (File child : children) deleteTree(child);
    target.delete();
  }
}
