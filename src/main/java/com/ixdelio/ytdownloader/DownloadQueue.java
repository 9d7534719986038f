/*
 * Keeps a persistent queue of download jobs as one JSON array in private SharedPreferences, so the
 * queue survives process restarts. Each method that touches the queue is static synchronized and
 * reloads the whole list, changes the matching records and writes the whole list back; nothing is
 * cached between calls. A job is built by directRec or mergeRec and added by enqueue. peekRunnable
 * then picks it, and the mark methods move it between statuses or remove it when done. classify
 * turns raw error text into a failure code and a permanence flag, and reasonText and stageText map
 * stored codes to Bengali user messages. The only in-memory state is a single gate owner id, which
 * lets one job run at a time.
 */
package com.ixdelio.ytdownloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadQueue {

    /**
     * Job kinds: direct records use url, fileName and folder, while merge records use videoUrl,
     * audioUrl, outputName and height.
     */
    public static final String KIND_DIRECT = "direct";
    public static final String KIND_MERGE  = "merge";

    /**
     * Values stored in Rec.status. Waiting jobs are runnable at once, and retry jobs only after
     * nextRetryAt. Failed jobs stay in the list but do not block enqueue. Finished jobs are
     * removed rather than given a status.
     */
    public static final String ST_WAITING = "waiting";
    public static final String ST_ACTIVE  = "active";
    public static final String ST_FAILED  = "failed";
    public static final String ST_RETRY   = "retry";
    public static final String ST_PAUSED  = "paused";

    /**
     * Failure codes stored in failReason, returned by classify and mapped to messages by
     * reasonText.
     */
    public static final String R_LINK    = "LINK";
    public static final String R_NETWORK = "NETWORK";
    public static final String R_REMOVED = "REMOVED";
    public static final String R_EXPIRED = "EXPIRED";
    public static final String R_SAVE    = "SAVE";
    public static final String R_STORAGE = "STORAGE";
    public static final String R_UNKNOWN = "UNKNOWN";

    /**
     * noteFinalizeFailure starts returning true on the third recorded finalize failure.
     */
    private static final int MAX_FINALIZE_FAILURES = 3;

    /**
     * With a count of 2 already recorded, the next non-YouTube 401 or 403 is classified as
     * permanent.
     */
    private static final int MAX_4XX_BEFORE_PERMANENT = 3;

    /**
     * One mutable record shape for both kinds. Fields a kind does not use start as null and become
     * empty strings after a round trip through storage.
     */
    public static class Rec {
        public String kind;
        public String id;
        public String url;
        public String fileName;
        public String folder;
        public String videoId;
        public boolean audioOnly;
        public String videoUrl;
        public String audioUrl;
        public String outputName;
        public int    height;
        public String status;
        public String failReason;
        public String failStage;
        public int    retryCount;
        public int    fail4xxCount;
        public int    finalizeFailCount;
        public int    downloadFailCount;
        public String sourceUrl;
        public boolean recovered;
        public long   nextRetryAt;
        public long   addedAt;
        /**
         * This name is the dedup key in enqueue and the lookup key in byName, and a null name
         * gives the empty string.
         */
        public String displayName() {
            return KIND_MERGE.equals(kind)
                    ? (outputName != null ? outputName : "")
                    : (fileName   != null ? fileName   : "");
        }
    }

    /**
     * Matches a whole file name made of the fixed prefix, an underscore, an alphanumeric slug, a
     * dot and an alphanumeric extension; group 1 is the slug.
     */
    private static final Pattern LEGACY_TIKTOK_NAME =
            Pattern.compile("^tiktok_([A-Za-z0-9]+)\\.[A-Za-z0-9]+$");

    /**
     * The whole queue lives under the "jobs" key of this private preferences file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("vd_queue", Context.MODE_PRIVATE);
    }

    /**
     * The id has the form kind:abs(name hash):current millis. A null name hashes as the empty
     * string, so an id is always produced.
     */
    private static String newId(String kind, String name) {
        return kind + ":" + Math.abs((name == null ? "" : name).hashCode())
                + ":" + System.currentTimeMillis();
    }

    /**
     * Null strings are written as "" and a null status as waiting. If serialisation throws, an
     * empty object is written, and fromJson later drops it because it has no id.
     */
    private static JSONObject toJson(Rec r) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", r.id);
            o.put("kind", r.kind);
            o.put("url", r.url != null ? r.url : "");
            o.put("fileName", r.fileName != null ? r.fileName : "");
            o.put("folder", r.folder != null ? r.folder : "");
            o.put("videoId", r.videoId != null ? r.videoId : "");
            o.put("audioOnly", r.audioOnly);
            o.put("videoUrl", r.videoUrl != null ? r.videoUrl : "");
            o.put("audioUrl", r.audioUrl != null ? r.audioUrl : "");
            o.put("outputName", r.outputName != null ? r.outputName : "");
            o.put("height", r.height);
            o.put("status", r.status != null ? r.status : ST_WAITING);
            o.put("failReason", r.failReason != null ? r.failReason : "");
            o.put("failStage", r.failStage != null ? r.failStage : "");
            o.put("retryCount", r.retryCount);
            o.put("fail4xxCount", r.fail4xxCount);
            o.put("finalizeFailCount", r.finalizeFailCount);
            o.put("downloadFailCount", r.downloadFailCount);
            o.put("sourceUrl", r.sourceUrl != null ? r.sourceUrl : "");
            o.put("recovered", r.recovered);
            o.put("nextRetryAt", r.nextRetryAt);
            o.put("addedAt", r.addedAt);
            return o;
        } catch (Throwable e) { return new JSONObject(); }
    }

    /**
     * Missing keys fall back to defaults, for example a missing kind reads as direct. A record
     * without an id, or a null entry from optJSONObject, yields null and is skipped by load.
     */
    private static Rec fromJson(JSONObject o) {
        try {
            Rec r = new Rec();
            r.id = o.optString("id", "");
            r.kind = o.optString("kind", KIND_DIRECT);
            r.url = o.optString("url", "");
            r.fileName = o.optString("fileName", "");
            r.folder = o.optString("folder", "");
            r.videoId = o.optString("videoId", "");
            r.audioOnly = o.optBoolean("audioOnly", false);
            r.videoUrl = o.optString("videoUrl", "");
            r.audioUrl = o.optString("audioUrl", "");
            r.outputName = o.optString("outputName", "");
            r.height = o.optInt("height", 0);
            r.status = o.optString("status", ST_WAITING);
            r.failReason = o.optString("failReason", "");
            r.failStage = o.optString("failStage", "");
            r.retryCount = o.optInt("retryCount", 0);
            r.fail4xxCount = o.optInt("fail4xxCount", 0);
            r.finalizeFailCount = o.optInt("finalizeFailCount", 0);
            r.downloadFailCount = o.optInt("downloadFailCount", 0);
            r.sourceUrl = o.optString("sourceUrl", "");
            r.recovered = o.optBoolean("recovered", false);
            r.nextRetryAt = o.optLong("nextRetryAt", 0);
            r.addedAt = o.optLong("addedAt", 0);
            if (r.id == null || r.id.isEmpty()) return null;
            return r;
        } catch (Throwable e) { return null; }
    }

    /**
     * A missing or empty stored value gives an empty list. If the stored text does not parse as a
     * JSON array, the exception is swallowed and an empty list is returned.
     */
    private static List<Rec> load(Context ctx) {
        ArrayList<Rec> out = new ArrayList<>();
        try {
            String s = prefs(ctx).getString("jobs", null);
            if (s == null || s.isEmpty()) return out;
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                Rec r = fromJson(arr.optJSONObject(i));
                if (r != null) out.add(r);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Rewrites the full array on every save. apply() updates the in-memory preferences at once, so
     * the next load in the same process sees the change before the disk write finishes.
     */
    private static void save(Context ctx, List<Rec> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Rec r : list) arr.put(toJson(r));
            prefs(ctx).edit().putString("jobs", arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    public static Rec directRec(String url, String fileName, String folder,
                                String videoId, boolean audioOnly) {
        // Delegates with no source URL.
        return directRec(url, fileName, folder, videoId, audioOnly, null);
    }

    /**
     * Builds a waiting direct job stamped with the current time; its id is derived from fileName.
     */
    public static Rec directRec(String url, String fileName, String folder,
                                String videoId, boolean audioOnly, String sourceUrl) {
        Rec r = new Rec();
        r.kind = KIND_DIRECT;
        r.url = url;
        r.fileName = fileName;
        r.folder = folder;
        r.videoId = videoId;
        r.audioOnly = audioOnly;
        r.sourceUrl = sourceUrl;
        r.status = ST_WAITING;
        r.addedAt = System.currentTimeMillis();
        r.id = newId(KIND_DIRECT, fileName);
        return r;
    }

    /**
     * Builds a waiting merge job. folder and sourceUrl stay null, and the id is derived from
     * outputName.
     */
    public static Rec mergeRec(String videoUrl, String audioUrl, String outputName,
                               int height, String videoId) {
        Rec r = new Rec();
        r.kind = KIND_MERGE;
        r.videoUrl = videoUrl;
        r.audioUrl = audioUrl;
        r.outputName = outputName;
        r.height = height;
        r.videoId = videoId;
        r.status = ST_WAITING;
        r.addedAt = System.currentTimeMillis();
        r.id = newId(KIND_MERGE, outputName);
        return r;
    }

    /**
     * Adds r at the back unless a record of the same kind and display name is still waiting,
     * active, paused or retrying, in which case that existing record is returned and nothing is
     * saved. A failed record does not block, so re-adding its name creates a second record. On any
     * exception r is returned without being stored.
     */
    public static synchronized Rec enqueue(Context ctx, Rec r) {
        try {
            List<Rec> list = load(ctx);
            for (Rec existing : list) {
                if (!existing.kind.equals(r.kind)) continue;
                if (!existing.displayName().equals(r.displayName())) continue;
                if (ST_WAITING.equals(existing.status) || ST_ACTIVE.equals(existing.status)
                        || ST_PAUSED.equals(existing.status) || ST_RETRY.equals(existing.status))
                    return existing;
            }
            list.add(r);
            save(ctx, list);
            return r;
        } catch (Throwable t) { return r; }
    }

    /**
     * Returns a freshly decoded copy of the list; changing its records does not change storage.
     */
    public static synchronized List<Rec> snapshot(Context ctx) {
        return load(ctx);
    }

    /**
     * Linear scan over a fresh load, so each lookup costs a full decode.
     */
    public static synchronized Rec byId(Context ctx, String id) {
        if (id == null) return null;
        for (Rec r : load(ctx)) if (id.equals(r.id)) return r;
        return null;
    }

    /**
     * Returns the first record of that kind with the name, whatever its status; kind must not be
     * null.
     */
    public static synchronized Rec byName(Context ctx, String kind, String name) {
        if (name == null) return null;
        for (Rec r : load(ctx)) {
            if (!kind.equals(r.kind)) continue;
            if (name.equals(r.displayName())) return r;
        }
        return null;
    }

    /**
     * Held only in memory, so it is lost on process restart while the stored statuses remain.
     */
    private static String gateOwnerId = null;

    /**
     * Grants the gate when it is free or already held by the same id, which makes it reentrant.
     * Otherwise it takes the gate over when the holder's record is gone or is not active, for
     * example after markDone or markRetry without a release. It refuses only while another job's
     * record is marked active, so a holder that has not yet called markActive can lose the gate.
     */
    public static synchronized boolean tryAcquire(Context ctx, String ownerJobId) {
        if (gateOwnerId == null || gateOwnerId.equals(ownerJobId)) {
            gateOwnerId = ownerJobId;
            return true;
        }
        try {
            Rec owner = byId(ctx, gateOwnerId);
            if (owner == null || !ST_ACTIVE.equals(owner.status)) {
                gateOwnerId = ownerJobId;
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Only the current holder can clear the gate; other ids, or null, leave it unchanged.
     */
    public static synchronized void release(String ownerJobId) {
        if (ownerJobId != null && ownerJobId.equals(gateOwnerId)) gateOwnerId = null;
    }

    public static synchronized String gateOwner() { return gateOwnerId; }

    /**
     * Returns the first runnable record in list order without changing it. List position therefore
     * sets priority: requeueFront and retryNow put a job first, and markRetry puts it last.
     */
    public static synchronized Rec peekRunnable(Context ctx, long now) {
        for (Rec r : load(ctx)) {
            if (ST_WAITING.equals(r.status)) return r;
            if (ST_RETRY.equals(r.status) && r.nextRetryAt <= now) return r;
        }
        return null;
    }

    /**
     * id must not be null. An unknown id leaves the list unchanged, although it is still written
     * back.
     */
    public static synchronized void markActive(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.status = ST_ACTIVE;
        save(ctx, l);
    }

    /**
     * A finished job is deleted outright. The loop runs backwards so that a removal does not shift
     * an unvisited index.
     */
    public static synchronized void markDone(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (int i = l.size()-1; i >= 0; i--)
            if (id.equals(l.get(i).id)) l.remove(i);
        save(ctx, l);
    }

    public static synchronized void markPaused(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.status = ST_PAUSED;
        save(ctx, l);
    }

    /**
     * retryCount is incremented before the backoff is computed, so the first retry waits
     * backoffMs(1), which is 30 seconds, and the second waits 60 seconds.
     */
    public static synchronized void markRetry(Context ctx, String id, String reason) {
        List<Rec> l = load(ctx);
        for (int i = 0; i < l.size(); i++) {
            Rec r = l.get(i);
            if (id.equals(r.id)) {
                r.status = ST_RETRY;
                r.failReason = reason == null ? R_UNKNOWN : reason;
                r.retryCount++;
                r.nextRetryAt = System.currentTimeMillis() + backoffMs(r.retryCount);
                // move the job to the back of the queue
                l.remove(i);
                l.add(r);
                // Stops here because the list was just reordered, and continuing would visit the
                // moved record again at the end.
                break;
            }
        }
        save(ctx, l);
    }

    /**
     * Keeps the record, along with its counters, for display and a later retryNow. Clearing
     * nextRetryAt keeps it out of earliestRetryAt.
     */
    public static synchronized void markFailed(Context ctx, String id, String reason) {
        List<Rec> l = load(ctx);
        for (Rec r : l) {
            if (id.equals(r.id)) {
                r.status = ST_FAILED;
                r.failReason = reason != null ? reason : R_UNKNOWN;
                r.nextRetryAt = 0;
            }
        }
        save(ctx, l);
    }

    /**
     * Makes the job the next one peekRunnable returns. Unlike retryNow, it keeps the failure
     * reason and all counters.
     */
    public static synchronized void requeueFront(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (int i = 0; i < l.size(); i++) {
            Rec r = l.get(i);
            if (id.equals(r.id)) {
                r.status = ST_WAITING;
                r.nextRetryAt = 0;
                l.remove(i);
                l.add(0, r);
                break;
            }
        }
        save(ctx, l);
    }

    /**
     * Only counts; classify receives this count from the caller and does not increment it itself.
     */
    public static synchronized void bump4xx(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.fail4xxCount++;
        save(ctx, l);
    }

    /**
     * Returns true once the count reaches 3. For example, the first two calls return false and the
     * third and any later call return true. An unknown id returns false.
     */
    public static synchronized boolean noteFinalizeFailure(Context ctx, String id) {
        boolean limitReached = false;
        List<Rec> l = load(ctx);
        for (Rec r : l) {
            if (id.equals(r.id)) {
                r.finalizeFailCount++;
                if (r.finalizeFailCount >= MAX_FINALIZE_FAILURES) limitReached = true;
            }
        }
        save(ctx, l);
        return limitReached;
    }

    public static synchronized void resetFinalizeFailures(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.finalizeFailCount = 0;
        save(ctx, l);
    }

    /**
     * noteDownloadFailure starts returning true on the tenth recorded failure.
     */
    private static final int MAX_DOWNLOAD_FAILURES = 10;

    /**
     * Same counting as noteFinalizeFailure, with a limit of 10 and its own counter.
     */
    public static synchronized boolean noteDownloadFailure(Context ctx, String id) {
        boolean limitReached = false;
        List<Rec> l = load(ctx);
        for (Rec r : l) {
            if (id.equals(r.id)) {
                r.downloadFailCount++;
                if (r.downloadFailCount >= MAX_DOWNLOAD_FAILURES) limitReached = true;
            }
        }
        save(ctx, l);
        return limitReached;
    }

    public static synchronized void resetDownloadFailures(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.downloadFailCount = 0;
        save(ctx, l);
    }

    public static synchronized void updateRecovered(Context ctx, String id, boolean recovered) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.recovered = recovered;
        save(ctx, l);
    }

    public static synchronized void updateSourceUrl(Context ctx, String id, String sourceUrl) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.sourceUrl = sourceUrl;
        save(ctx, l);
    }

    /**
     * Returns null unless the trimmed name matches the pattern and the slug is 4 to 12 characters
     * long, is not "video" and holds at least one ASCII letter. For example, a slug of "AbC123"
     * passes, while "12345678" fails for lack of a letter and "abc" fails for length.
     */
    public static String deriveSourceUrlFromFileName(String fileName) {
        if (fileName == null) return null;
        Matcher m = LEGACY_TIKTOK_NAME.matcher(fileName.trim());
        if (!m.matches()) return null;
        String slug = m.group(1);
        if (slug.length() < 4 || slug.length() > 12) return null;
        if ("video".equals(slug)) return null;
        boolean hasLetter = false;
        for (int i = 0; i < slug.length(); i++) {
            char c = slug.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) { hasLetter = true; break; }
        }
        if (!hasLetter) return null;
        // Builds a short link on the fixed host from the slug, with a trailing slash.
        return "https://vt.tiktok.com/" + slug + "/";
    }

    /**
     * Gives a job a full fresh start at the front of the queue. Status, reason, every counter, the
     * recovered flag and the retry time are reset, while failStage, sourceUrl and the URLs are
     * kept.
     */
    public static synchronized void retryNow(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (int i = 0; i < l.size(); i++) {
            Rec r = l.get(i);
            if (id.equals(r.id)) {
                r.status = ST_WAITING;
                r.failReason = "";
                r.retryCount = 0;
                r.fail4xxCount = 0;
                r.finalizeFailCount = 0;
                r.downloadFailCount = 0;
                r.recovered = false;
                r.nextRetryAt = 0;
                l.remove(i);
                l.add(0, r);
                break;
            }
        }
        save(ctx, l);
    }

    /**
     * Removes every record with the id, walking backwards for the same index reason as markDone.
     */
    public static synchronized void remove(Context ctx, String id) {
        List<Rec> l = load(ctx);
        for (int i = l.size()-1; i >= 0; i--)
            if (id.equals(l.get(i).id)) l.remove(i);
        save(ctx, l);
    }

    /**
     * A null argument leaves that field unchanged, so a caller can refresh only the URLs it has.
     */
    public static synchronized void updateUrls(Context ctx, String id,
                                               String url, String videoUrl, String audioUrl) {
        List<Rec> l = load(ctx);
        for (Rec r : l) {
            if (id.equals(r.id)) {
                if (url != null)      r.url = url;
                if (videoUrl != null) r.videoUrl = videoUrl;
                if (audioUrl != null) r.audioUrl = audioUrl;
            }
        }
        save(ctx, l);
    }

    /**
     * Counts waiting, retry and paused jobs; active and failed jobs are excluded.
     */
    public static synchronized int waitingCount(Context ctx) {
        int n = 0;
        for (Rec r : load(ctx)) {
            if (ST_WAITING.equals(r.status) || ST_RETRY.equals(r.status)
                    || ST_PAUSED.equals(r.status))
                n++;
        }
        return n;
    }

    /**
     * Like waitingCount, but also counts the active job.
     */
    public static synchronized int unresolvedCount(Context ctx) {
        int n = 0;
        for (Rec r : load(ctx)) {
            if (ST_WAITING.equals(r.status) || ST_ACTIVE.equals(r.status)
                    || ST_RETRY.equals(r.status) || ST_PAUSED.equals(r.status))
                n++;
        }
        return n;
    }

    /**
     * Returns -1 when no retry job has a positive time. For example, retry times of 1000 and 500
     * give 500.
     */
    public static synchronized long earliestRetryAt(Context ctx) {
        long min = -1;
        for (Rec r : load(ctx)) {
            if (!ST_RETRY.equals(r.status)) continue;
            if (r.nextRetryAt <= 0) continue;
            if (min < 0 || r.nextRetryAt < min) min = r.nextRetryAt;
        }
        return min;
    }

    /**
     * A count of 0 or less maps to 30 seconds, 1 to 30, 2 to 60, 3 to 120, 4 to 240, and 5 or more
     * to the 300-second cap.
     */
    public static long backoffMs(int retryCount) {
        if (retryCount <= 1) return 30_000;
        if (retryCount == 2) return 60_000;
        if (retryCount == 3) return 120_000;
        if (retryCount == 4) return 240_000;
        return 300_000;
    }

    /**
     * A null stage is stored as "". stageText knows the stages "download", "merge", "save" and
     * "storage".
     */
    public static synchronized void setFailStage(Context ctx, String id, String stage) {
        List<Rec> l = load(ctx);
        for (Rec r : l) if (id.equals(r.id)) r.failStage = stage != null ? stage : "";
        save(ctx, l);
    }

    /**
     * Result of classify: a failure code and whether it is marked permanent.
     */
    public static class Failure {
        public boolean permanent;
        public String code;
        public Failure(boolean p, String c) { permanent = p; code = c; }
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "HTTP 404 after timeout"
     * gives REMOVED, because 404 is tested before the network words.
     */
    public static Failure classify(String errMsg, boolean saveFailed,
                                   boolean isYouTube, int fail4xxCount) {
        // A failed save wins over any message and is always retryable.
        if (saveFailed)                                             return new Failure(false, R_SAVE);

        if (errMsg == null) errMsg = "";
        // The stored STORAGE code can come back as the message itself and is matched exactly.
        if (errMsg.equals(R_STORAGE))                               return new Failure(false, R_STORAGE);
        if (errMsg.contains("No space left")
                || errMsg.contains("ENOSPC"))                       return new Failure(false, R_STORAGE);
        if (errMsg.contains("404") || errMsg.contains("410"))       return new Failure(true,  R_REMOVED);
        if (errMsg.contains("403") || errMsg.contains("401")) {
            if (isYouTube)                                          return new Failure(true,  R_EXPIRED);
            // fail4xxCount holds the failures before this one. Counts of 0 and 1 give a retryable
            // LINK, and a count of 2 gives a permanent EXPIRED.
            if (fail4xxCount + 1 >= MAX_4XX_BEFORE_PERMANENT)       return new Failure(true,  R_EXPIRED);
            return new Failure(false, R_LINK);
        }
        if (errMsg.contains("UnknownHost")
                || errMsg.contains("ConnectException")
                || errMsg.contains("SocketTimeout")
                || errMsg.contains("timeout")
                || errMsg.contains("Timeout")
                || errMsg.startsWith("PROBE")
                || errMsg.contains("500")
                || errMsg.contains("502")
                || errMsg.contains("503"))                          return new Failure(false, R_NETWORK);
        return new Failure(false, R_UNKNOWN);
    }

    /**
     * Maps a code to a Bengali user message. Null or unknown codes, including UNKNOWN, get the
     * generic retry message.
     */
    public static String reasonText(String code) {
        if (R_REMOVED.equals(code))  return "ভিডিওটি মুছে ফেলা হয়েছে বা পাওয়া যাচ্ছে না";
        if (R_EXPIRED.equals(code))  return "লিংকের মেয়াদ শেষ বা লগইন লাগে — ভিডিওটি আবার শেয়ার করুন";
        if (R_STORAGE.equals(code))  return "ফোনে জায়গা কম — জায়গা খালি করে আবার চেষ্টা করুন";
        if (R_NETWORK.equals(code))  return "নেটওয়ার্ক সমস্যা — আবার চেষ্টা করা হচ্ছে";
        if (R_SAVE.equals(code))     return "গ্যালারিতে সেভ হয়নি — আবার চেষ্টা করা হচ্ছে";
        if (R_LINK.equals(code))     return "লিংক সমস্যা — আবার চেষ্টা করা হচ্ছে";
        return "আবার চেষ্টা করা হচ্ছে";
    }

    /**
     * Maps a stored stage key to a short Bengali label, and any other value, including null, to
     * "".
     */
    public static String stageText(String stage) {
        if ("download".equals(stage)) return "ডাউনলোড";
        if ("merge".equals(stage))    return "মার্জ";
        if ("save".equals(stage))     return "সেভ";
        if ("storage".equals(stage))  return "জায়গা";
        return "";
    }

    /**
     * Accepts either raw error text or a stored code. A raw 403 or 401 always maps to the LINK
     * text, never EXPIRED, because no isYouTube flag or 4xx count is available here.
     */
    public static String reasonTextForRaw(String raw) {
        // Null or empty input gets the generic retry message.
        if (raw == null || raw.isEmpty()) return "আবার চেষ্টা করা হচ্ছে";
        // These stored codes are mapped directly. The STORAGE code is caught by the substring
        // check that follows, and the UNKNOWN code falls through to the generic message.
        if (R_SAVE.equals(raw) || R_REMOVED.equals(raw) || R_EXPIRED.equals(raw)
                || R_NETWORK.equals(raw) || R_LINK.equals(raw)) return reasonText(raw);
        if (raw.contains("STORAGE") || raw.contains("No space left")
                || raw.contains("ENOSPC"))                       return reasonText(R_STORAGE);
        if (raw.contains("404") || raw.contains("410"))          return reasonText(R_REMOVED);
        if (raw.contains("403") || raw.contains("401"))          return reasonText(R_LINK);
        // Uses the same network words and 5xx numbers as classify, so the text matches the code
        // classify would give.
        if (raw.contains("UnknownHost") || raw.contains("ConnectException")
                || raw.contains("SocketTimeout") || raw.contains("timeout")
                || raw.contains("Timeout") || raw.startsWith("PROBE")
                || raw.contains("500") || raw.contains("502")
                || raw.contains("503"))                          return reasonText(R_NETWORK);
        return "আবার চেষ্টা করা হচ্ছে";
    }
}
