/*
 * Drives queues through MainActivity's bridge into the Playback service under Robolectric and
 * checks what the page and the system see. That covers state answers, the media notification and
 * session, and a track's end with repeat, shuffle and a related continuation. It also covers
 * preview limits, quality switches, the sleep timer, the member gate, cover images and audio
 * focus. Most steps send a command, let time pass with Start.pass, then read state.
 */
package ir.quatenex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The queue through the bridge and the service as Robolectric runs them. */
public class PlaybackTest extends AppTest {

    private JSONObject state() throws Exception { return json(bridge.state()); }

    /**
     * Plays as user 0, who holds no lease, and lets 2500 ms pass before the caller reads anything.
     */
    private void play(int index, int... ids) throws Exception {
        bridge.play(tracks(ids), index, 0);
        Start.pass(2500);
    }

    private Notification notification() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test public void aQueuePlaysWithItsNotificationAndSession() throws Exception {
        play(0, 15, 11);
        JSONObject state = state();
        assertTrue(state.getBoolean("playing"));
        assertEquals(0, state.getInt("index"));
        assertEquals(2, state.getInt("size"));
        assertEquals("128", state.getString("active_quality"));
        // Track 15 lasts about 15 s, the length the end-of-track tests below rely on.
        assertEquals(15000, state.getLong("duration"), 200);
        long position = state.getLong("position");
        Start.pass(1000);
        // One more second moves the position by 1000 ms, allowing 300 ms either way.
        assertEquals(position + 1000, state().getLong("position"), 300);
        // withPreview wrote these into the queued objects: 60 s for catalog track 15 without a
        // lease, 12 s for track 11.
        assertEquals(60, Playback.queue.get(0).getInt("preview_seconds"));
        assertEquals(12, Playback.queue.get(1).getInt("preview_seconds"));
        Notification note = notification();
        assertEquals("Open Road", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nava Dey", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, note.actions.length);
        // The notification is tied to the service's session token, so system media controls reach
        // the same session.
        assertEquals(Playback.live.session.getSessionToken(), note.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test public void nextPreviousToggleAndStop() throws Exception {
        play(0, 15, 11);
        bridge.next();
        Start.pass(2500);
        assertEquals(1, state().getInt("index"));
        assertEquals("First Light", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification().actions.length);
        bridge.previous();
        Start.pass(2500);
        assertEquals(0, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
        bridge.toggle();
        Start.pass(100);
        assertFalse(state().getBoolean("playing"));
        // The notification's own button sends the same intent.
        notification().actions[0].actionIntent.send();
        Start.pass(100);
        assertTrue(state().getBoolean("playing"));
        bridge.stop();
        Start.serve();
        // Stopping ends the service and clears the queue; state() still answers from the statics
        // without one.
        assertNull(Playback.live);
        assertEquals(-1, state().getInt("index"));
        assertEquals(0, state().getInt("size"));
    }

    @Test public void mediaSessionControls() throws Exception {
        play(0, 15, 11);
        // The registered callback sits inside a holder stored under mCallback, so two reads reach
        // the service's own callback.
        MediaSession.Callback session = ReflectionHelpers.getField(
                ReflectionHelpers.getField(Playback.live.session, "mCallback"), "mCallback");
        // Seeks, pauses and plays take effect at once and are read without waiting; skips need
        // time to load the next track.
        session.onSeekTo(9000);
        assertEquals(9000, state().getLong("position"), 100);
        session.onSkipToNext();
        Start.pass(2500);
        assertEquals(1, state().getInt("index"));
        session.onPause();
        assertFalse(state().getBoolean("playing"));
        session.onPlay();
        assertTrue(state().getBoolean("playing"));
        session.onSkipToPrevious();
        Start.pass(2500);
        assertEquals(0, state().getInt("index"));
        session.onStop();
        Start.serve();
        assertNull(Playback.live);
    }

    @Test public void repeatAndShuffleAtATracksEnd() throws Exception {
        play(0, 15, 11, 12);
        // With repeat on, seeking to 14.5 s of the 15 s track and waiting 1.5 s crosses its end,
        // and the same track restarts from near zero.
        assertTrue(json(bridge.repeat(true)).getBoolean("repeat"));
        bridge.seek(14500);
        Start.pass(1500);
        JSONObject state = state();
        assertEquals(0, state.getInt("index"));
        assertTrue(state.getBoolean("playing"));
        assertTrue(state.getLong("position") < 2000);
        bridge.repeat(false);
        // With shuffle on and three tracks, the track after the end is not index 0 again.
        assertTrue(json(bridge.shuffle(true)).getBoolean("shuffle"));
        bridge.seek(14500);
        Start.pass(3000);
        assertNotEquals(0, state().getInt("index"));
    }

    @Test public void theQueueAdvancesAndItsEndFindsARelatedTrack() throws Exception {
        // A one-track queue reaches its end and asks continuationSource. The related track 11 is
        // appended as index 1 with reason continuation, and its 12 s preview is computed for the
        // stored user.
        play(0, 15);
        bridge.seek(14500);
        Start.pass(3500);
        JSONObject state = state();
        assertEquals(1, state.getInt("index"));
        assertTrue(state.getBoolean("playing"));
        assertEquals(11, Playback.queue.get(1).getInt("id"));
        assertEquals("continuation", Playback.startReason);
        assertEquals(12, Playback.queue.get(1).getInt("preview_seconds"));
    }

    @Test public void theRoomPreviewPausesAtItsLimitAndStaysPaused() throws Exception {
        play(0, 13);
        // Track 13's room preview runs out before 12.5 s, so playback pauses and the status shows
        // previewMessage.
        Start.pass(12500);
        JSONObject state = state();
        assertFalse(state.getBoolean("playing"));
        assertEquals(Playback.live.previewMessage(), state.getString("status"));
        assertTrue(state.getString("status").contains("پناهگاه"));
        // Toggling does not resume once the room preview is spent, and the message stays.
        bridge.toggle();
        Start.pass(500);
        assertFalse(state().getBoolean("playing"));
        assertEquals(Playback.live.previewMessage(), state().getString("status"));
    }

    @Test public void catalogTracksPreviewUnlessALeaseHolds() throws Exception {
        play(0, 15);
        // Leases are kept only while the service is live, so track 15 is played first; replaying
        // as user 5 then lifts the catalog limit to 0.
        bridge.keepListeningLease(5, 15, "{\"session\":\"a\"}");
        bridge.play(tracks(15, 12), 0, 5);
        assertEquals(0, Playback.queue.get(0).getInt("preview_seconds"));
        assertFalse(Playback.live.previewBlocked());
        // A lease does not lift the limit for id 0, and track 15 without one gets 60 s.
        assertEquals(60, PreviewBudget.limit(15, false));
        assertEquals(60, PreviewBudget.limit(0, true));
        PreviewBudget budget = new PreviewBudget();
        // Milliseconds are counted against a limit in seconds. 59,999 ms stays under 60 s, and the
        // -5 does not lower the sum, so one more millisecond reaches 60,000. A limit of 0 is never
        // exhausted.
        budget.add(3, 59_999);
        budget.add(3, -5);
        assertFalse(budget.exhausted(3, 60));
        budget.add(3, 1);
        assertTrue(budget.exhausted(3, 60));
        assertFalse(budget.exhausted(3, 0));
    }

    @Test public void aQualitySwitchAppliesAndBecomesPreferred() throws Exception {
        play(0, 11);
        long position = state().getLong("position");
        // Track 11 has a 320 stream: the switch applies, becomes the preference and does not move
        // the position back.
        bridge.quality("320");
        Start.pass(2500);
        JSONObject state = state();
        assertEquals("320", state.getString("active_quality"));
        assertEquals("320", Playback.preferredQuality);
        assertTrue(state.getLong("position") >= position);
    }

    @Test public void aSwitchToAStreamOfAnotherLengthRollsBack() throws Exception {
        play(0, 12);
        // Track 12's 320 stream has another length, so the switch is undone; quality and
        // preference stay 128 and the 16 s stream keeps playing.
        bridge.quality("320");
        Start.pass(3000);
        JSONObject state = state();
        assertEquals("128", state.getString("active_quality"));
        assertEquals("128", Playback.preferredQuality);
        assertTrue(state.getBoolean("playing"));
        assertEquals(16000, state.getLong("duration"), 200);
    }

    @Test public void qualityRules() throws Exception {
        JSONObject track = new JSONArray(tracks(11)).getJSONObject(0);
        // A track lists its qualities; one with only stream_url offers 128, and only over https.
        assertTrue(Playback.available(track, "320"));
        assertFalse(Playback.available(track, "flac"));
        JSONObject plain = new JSONObject().put("stream_url", "https://site.example/a.mp3");
        assertTrue(Playback.available(plain, "128"));
        assertFalse(Playback.available(plain, "320"));
        assertFalse(Playback.available(new JSONObject().put("stream_url", "http://site.example/a.mp3"), "128"));
        // Refused before the player is ready.
        play(0, 11);
        // When not ready, the callback is told false before changeQuality returns.
        Playback.live.ready = false;
        boolean[] applied = {true};
        Playback.live.changeQuality("320", done -> applied[0] = done);
        assertFalse(applied[0]);
    }

    @Test public void theSleepTimerStopsPlayback() throws Exception {
        play(0, 15, 11);
        // A one-minute timer returns a positive sleep_at; 61 s of idle main-looper time lets it
        // fire and end the service.
        assertTrue(json(bridge.sleep(1)).getLong("sleep_at") > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Start.serve();
        assertNull(Playback.live);
        assertFalse(state().getBoolean("playing"));
    }

    @Test public void aGateAddressPlaysOnlyWithTheMemberCookie() throws Exception {
        // Without shelter_room, track 14 counts as a catalog track, so its gated address decides:
        // it plays, as an 18 s stream, only once the member cookie is set.
        String gated = tracks(14).replace(",\"shelter_room\":2", "");
        bridge.play(gated, 0, 0);
        Start.pass(2500);
        assertFalse(state().getBoolean("playing"));
        member();
        bridge.play(gated, 0, 0);
        Start.pass(2500);
        assertTrue(state().getBoolean("playing"));
        assertEquals(18000, state().getLong("duration"), 200);
    }

    @Test public void coverFromTheThumbnailElseTheArtworkElseThePlaceholder() throws Exception {
        String uploads = "https://www.site.example/wp-content/uploads/";
        // Track 12's thumbnail and track 13's only image are too large to decode.
        String[] covers = {"first-light-150x150.png", "low-tide-500x300.png", null};
        play(0, 11, 12, 13);
        for (int i = 0; i < covers.length; i++) {
            if (i > 0) { bridge.next(); Start.pass(2500); }
            Bitmap cover = notification().getLargeIcon().getBitmap();
            if (covers[i] == null) assertNull(ReflectionHelpers.getField(Playback.live, "artwork"));
            // The stand-in gives each image a colour of its own.
            else assertEquals(NovaArtwork.thumbnail(uploads + covers[i]).getPixel(0, 0), cover.getPixel(1, 1));
        }
        // Center crop, after halving until the longest side is at most 512.
        Bitmap wide = NovaArtwork.thumbnail(uploads + "wide-1200x700.png");
        assertEquals(175, wide.getWidth());
        assertEquals(175, wide.getHeight());
    }

    @Test public void focusLossAndHeadphonesUnpluggedPause() throws Exception {
        play(0, 15);
        AudioManager.OnAudioFocusChangeListener focus = Playback.live.focus.getOnAudioFocusChangeListener();
        // A transient loss pauses, and the following gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Start.pass(100);
        assertTrue(state().getBoolean("playing"));
        // After the noisy broadcast pauses playback, a later focus gain leaves it paused.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Start.pass(100);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Start.pass(100);
        assertFalse(state().getBoolean("playing"));
    }
}
