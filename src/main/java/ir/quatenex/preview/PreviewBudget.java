/*
 * Accumulates playback milliseconds per track and reports when a track has used its preview limit
 * in seconds, where 0 means no limit.
 */
package ir.quatenex.preview;

import java.util.HashMap;
import java.util.Map;

/** Tracks elapsed playback time per track against a preview limit. */
final class PreviewBudget {
    private static final int CATALOG_PREVIEW_SECONDS = 60;
    private final Map<Integer, Long> elapsed = new HashMap<>();

    static int limit(int trackId, boolean fullListeningUnlocked) {
        return trackId <= 0 || !fullListeningUnlocked ? CATALOG_PREVIEW_SECONDS : 0;
    }

    synchronized void add(int trackId, long elapsedMs) {
        if (trackId <= 0 || elapsedMs <= 0) return;
        elapsed.put(trackId, elapsed.getOrDefault(trackId, 0L) + elapsedMs);
    }

    synchronized boolean exhausted(int trackId, int limitSeconds) {
        // Compared in long: 45000 plus 20000 ms against a limit of 60 reaches 60000, so it is
        // exhausted.
        return limitSeconds > 0 && elapsed.getOrDefault(trackId, 0L) >= limitSeconds * 1_000L;
    }
}
