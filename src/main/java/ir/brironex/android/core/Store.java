/*
 * Holds the profile list, the group list and a pending feature set for one process-wide instance,
 * and writes all of them as one JSON document to profiles.json through AtomicFile. The selected
 * profile id and the feature switches a transfer can set live in the "settings" SharedPreferences.
 * The constructor loads the file if it exists, applies transferred features, and restores the
 * selection. Mutating methods are synchronized and call save after changing the lists.
 * importTransfer copies the prior state and restores it in memory if the merge or the save throws.
 */
package ir.brironex.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local inventory persisted as one atomically replaced file. */
public final class Store {
  public final List<Profile> profiles = new ArrayList<>();
  public final List<JSONObject> groups = new ArrayList<>();
  public final SharedPreferences prefs;
  private JSONObject pendingFeatures = new JSONObject();
  private String transferRevision = "";
  private final AtomicFile file;
  /**
   * Created lazily in get, under the class lock.
   */
  private static Store instance;

  public static synchronized Store get(Context context) throws Exception {
    // The application context keeps the long-lived instance from holding a shorter-lived one.
    if (instance == null) instance = new Store(context.getApplicationContext());
    return instance;
  }

  private Store(Context context) throws Exception {
    prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    file = new AtomicFile(new File(context.getFilesDir(), "profiles.json"));
    // With no file, the store starts with empty lists, empty features and an empty revision.
    if (!file.getBaseFile().exists()) return;
    JSONObject root = new JSONObject(
        new String(file.readFully(), StandardCharsets.UTF_8));
    JSONArray items = root.optJSONArray("profiles");
    JSONArray sources = root.optJSONArray("groups");
    if (items != null)
      for (int index = 0; index < items.length(); index++)
        profiles.add(Profile.fromJson(items.getJSONObject(index)));
    if (sources != null)
      for (int index = 0; index < sources.length(); index++)
        groups.add(sources.getJSONObject(index));
    // optJSONObject yields null when the key is missing, hence the fallback below.
    pendingFeatures = root.optJSONObject("transferFeatures");
    if (pendingFeatures == null) pendingFeatures = new JSONObject();
    transferRevision = root.optString("transferRevision");
    applyTransferredFeatures();
    // Here the stored value is compared with a hash of each profile's raw text. On a match, select
    // stores that profile's id instead.
    String selected = prefs.getString("selected", "");
    for (Profile item : profiles)
      if (Profile.hash(item.raw).equals(selected)) {
        select(item);
        break;
      }
  }

  public synchronized List<Profile> snapshot() {
    return new ArrayList<>(profiles);
  }

  public synchronized Profile selected() {
    String id = prefs.getString("selected", "");
    for (Profile item : profiles)
      if (item.id.equals(id)) return item;
    // The fallback to the first profile is not written back, and an empty list gives null.
    return profiles.isEmpty() ? null : profiles.get(0);
  }

  public synchronized void select(Profile profile) {
    prefs.edit().putString("selected", profile.id).apply();
  }

  /**
   * Existing entries win on an id clash, and repeats inside incoming are added only once.
   */
  public synchronized void add(List<Profile> incoming) throws Exception {
    Set<String> ids = new HashSet<>();
    for (Profile item : profiles) ids.add(item.id);
    for (Profile item : incoming)
      if (ids.add(item.id)) profiles.add(item);
    save();
  }

  /**
   * Swaps one group's profiles and its group entry for fresh ones, keeping favorite flags by id.
   * If the selected profile disappears, the first incoming profile becomes the selection.
   */
  public synchronized void replaceGroup(
      JSONObject source,
      List<Profile> incoming
  ) throws Exception {
    String id = source.getString("id");
    // The selection is read before removal so the check below can tell whether it survived. This
    // may be the first-profile fallback rather than the stored choice.
    Profile active = selected();
    Set<String> favorites = new HashSet<>();
    for (Profile item : profiles)
      if (item.favorite) favorites.add(item.id);
    profiles.removeIf(item -> item.group.equals(id));
    groups.removeIf(item -> item.optString("id").equals(id));
    groups.add(source);
    for (Profile item : incoming) {
      item.assignGroup(id);
      item.favorite = favorites.contains(item.id);
    }
    Set<String> ids = new HashSet<>();
    for (Profile item : profiles) ids.add(item.id);
    // An incoming id already held by another group is skipped, so that profile stays in its
    // current group.
    for (Profile item : incoming) if (ids.add(item.id)) profiles.add(item);
    // When the selection vanished and incoming is empty, the stored id is left dangling and
    // selected() falls back to the first profile.
    if (active != null && profiles.stream().noneMatch(item -> item.id.equals(active.id)) && !incoming.isEmpty())
      select(incoming.get(0));
    save();
  }

  public synchronized void remove(Profile profile) throws Exception {
    // Removal relies on List.remove(Object), so the match depends on Profile equality.
    profiles.remove(profile);
    save();
  }

  public synchronized void removeGroup(String id) throws Exception {
    profiles.removeIf(item -> item.group.equals(id));
    groups.removeIf(item -> item.optString("id").equals(id));
    save();
  }

  public synchronized JSONObject activeGroup() {
    Profile current = selected();
    if (current != null)
      for (JSONObject group : groups)
        if (group.optString("id").equals(current.group)) return group;
    return null;
  }

  /** Applies imported policy only once per changed transfer revision. */
  private void applyTransferredFeatures() {
    // An empty revision means no transfer features were ever stored.
    if (transferRevision.isEmpty()) return;
    // A revision already recorded in preferences is skipped, so reloading the store does not
    // overwrite later local changes.
    if (transferRevision.equals(prefs.getString("transferRevision", ""))) return;
    SharedPreferences.Editor editor = prefs.edit();
    // The two arrays pair up by index. Skipping 1 and 3 leaves only blockAds, blockAdultContent
    // and routeIranDirect mapped to ads, adult and iran. Missing or null keys keep the local
    // value.
    String[] imported = {"blockAds", "blockMalware", "blockAdultContent", "fragmentTls", "routeIranDirect"};
    String[] local = {"ads", "malware", "adult", "fragment", "iran"};
    // Malware blocking and TLS fragmentation are never taken from a transfer.
    for (int index = 0; index < imported.length; index++)
      if (index != 1 && index != 3 && pendingFeatures.has(imported[index]) && !pendingFeatures.isNull(imported[index]))
        editor.putBoolean(local[index], pendingFeatures.optBoolean(imported[index]));
    // commit writes synchronously and records the revision in the same edit as the switches.
    editor.putString("transferRevision", transferRevision).commit();
  }

  /** Merges a decoded transfer; the previous state is restored on failure. */
  public synchronized int importTransfer(
      TransferCodec.Envelope source,
      boolean replaceFeatures
  ) throws Exception {
    // Decoding happens before any state changes, so a failure here leaves the store untouched.
    TransferCodec.Envelope bundle =
        TransferCodec.decode(TransferCodec.file(source));
    // Only the lists are copied for rollback, not the profile objects in them.
    List<Profile> previousProfiles = new ArrayList<>(profiles);
    List<JSONObject> previousGroups = new ArrayList<>(groups);
    JSONObject previousFeatures = pendingFeatures;
    String previousRevision = transferRevision;
    try {
      Set<String> ids = new HashSet<>();
      for (Profile item : profiles) ids.add(item.id);
      int imported = 0;
      for (TransferCodec.Source item : bundle.sources) {
        // A subscription adds a group only if no group has that url. No profiles are fetched here,
        // and updated starts at 0.
        if (item.kind.equals("subscription")) {
          boolean exists = groups.stream()
              .anyMatch(group -> item.value.equals(group.optString("url")));
          if (!exists) {
            groups.add(new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", "subscription").put("url", item.value)
                .put("name", item.name.isEmpty() ? "Subscription" : item.name)
                .put("updated", 0));
            imported++;
          }
          continue;
        }
        // The group id comes from a hash of the name, so imports with the same name merge into one
        // group.
        String name = item.name.isEmpty() ? "Imported" : item.name;
        String id = "import-" + Profile.hash(name);
        if (groups.stream().noneMatch(group -> id.equals(group.optString("id"))))
          groups.add(new JSONObject().put("id", id).put("kind", "configs")
              .put("name", name));
        for (Profile profile : item.profiles) {
          profile.assignGroup(id);
          // The returned count adds new subscription groups and new profiles; known ids count
          // nothing.
          if (ids.add(profile.id)) {
            profiles.add(profile);
            imported++;
          }
        }
      }
      if (replaceFeatures) {
        pendingFeatures = bundle.features;
        // A fresh random revision makes applyTransferredFeatures treat these features as changed.
        transferRevision = UUID.randomUUID().toString();
      }
      save();
      // Features reach preferences only after the file save succeeds.
      if (replaceFeatures) applyTransferredFeatures();
      return imported;
    } catch (Exception failure) {
      // Rollback restores memory only. After a failed save, AtomicFile keeps the previous file.
      profiles.clear();
      profiles.addAll(previousProfiles);
      groups.clear();
      groups.addAll(previousGroups);
      pendingFeatures = previousFeatures;
      transferRevision = previousRevision;
      throw failure;
    }
  }

  /**
   * Each call rewrites the whole state, not just the part that changed.
   */
  public synchronized void save() throws Exception {
    JSONArray saved = new JSONArray();
    JSONArray sources = new JSONArray();
    for (Profile item : profiles) saved.put(item.json());
    for (JSONObject item : groups) sources.put(item);
    byte[] bytes = new JSONObject()
        .put("transferFeatures", pendingFeatures)
        .put("transferRevision", transferRevision)
        .put("profiles", saved)
        .put("groups", sources)
        .toString().getBytes(StandardCharsets.UTF_8);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes);
      file.finishWrite(output);
    } catch (Exception failure) {
      // failWrite discards the partial new file and leaves the previous contents in place.
      if (output != null) file.failWrite(output);
      throw failure;
    }
  }
}
