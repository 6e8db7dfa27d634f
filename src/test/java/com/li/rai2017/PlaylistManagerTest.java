/*
 * Runs the same playlist requests against each of seven IntentService classes and checks what each
 * one broadcasts and what it leaves in its static state. Each request is an Intent whose action
 * and broadcast names carry the first ten characters of the manager's class name, while extra keys
 * share one prefix. run starts a fresh service, queues the intents and drains its worker looper.
 * The checks read broadcasts from the application's shadow, and reach the static current playlist
 * and status checks through reflection.
 */
package com.li.rai2017;

import static com.li.rai2017.StartedServices.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.util.List;

/** Each test runs over the seven managers, each through its own actions and extras. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every test loops over this list, so a manager added here must declare the same static
     * methods: getCurrentPlaylist, setCurrentPlaylist, getStatus or readStatus, and the is...
     * checks, all called by name.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = List.of(
            Audio68455_PlaylistManager.class, Audio68456_PlaylistManager.class,
            Audio68460_PlaylistManager.class, Audio68462_PlaylistManager.class,
            Audio68466_PlaylistManager.class, Audio68478_PlaylistManager.class,
            Audio68480_PlaylistManager.class);
    /**
     * Extra keys use this one prefix for every manager, unlike actions and broadcasts, whose names
     * name() builds per manager.
     */
    private static final String EXTRA = "com.li.rai2017.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The current playlist is static on each manager class and outlives any one service instance,
     * so it is cleared before each test so that tests only see a playlist they set themselves.
     */
    @Before
    public void noCurrentPlaylist() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            setCurrent(manager, null);
        }
    }

    private static String name(Class<?> manager, String kind, String what) {
        // For example, Audio68455_PlaylistManager and "action", "LOAD" give
        // com.li.rai2017.Audio68455.PlaylistManager.action.LOAD; a simple name shorter than ten
        // characters would throw StringIndexOutOfBoundsException.
        return "com.li.rai2017." + manager.getSimpleName().substring(0, 10) + ".PlaylistManager."
                + kind + "." + what;
    }

    /** Starts the intents on one instance of the manager, one after another, and runs them. */
    private static void run(Class<? extends IntentService> manager, Intent... intents) {
        // Each call builds a new instance, so successive runs share only static state, never
        // instance fields.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        int startId = 0;
        for (Intent intent : intents) {
            // Start ids count up from 1 for this instance; every intent is queued before drain
            // runs any, so the service handles them in the order given.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        StartedServices.drain(controller.get());
    }

    private static Intent request(Class<?> manager, String action) {
        return new Intent(name(manager, "action", action));
    }

    private static Intent load(Class<?> manager, String filename) {
        return request(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(Class<?> manager) {
        // Framework string arrays are used so the test needs no resources of its own: files and
        // descriptions share one array and titles and track types share the other, which is why an
        // expected track repeats files[i] and titles[i].
        return request(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
    }

    private static Intent last(Class<?> manager, String broadcast) {
        List<Intent> sent = broadcasts(name(manager, "broadcast", broadcast));
        // Gives null instead of throwing when nothing was sent, so tests can assertNull;
        // broadcasts pile up across runs in one test, so this is the most recent one.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static String lastErrorStatus(Class<?> manager) {
        // Throws NullPointerException if the manager sent no ERROR broadcast.
        return last(manager, "ERROR").getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist current(Class<?> manager) {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, playlist));
    }

    private <T> T check(Class<?> manager, String check) {
        String method = check;
        if (check.equals("status")) {
            // Three managers expose the status check as readStatus and the rest as getStatus;
            // other check names pass through unchanged.
            method = manager == Audio68460_PlaylistManager.class || manager == Audio68462_PlaylistManager.class
                    || manager == Audio68480_PlaylistManager.class ? "readStatus" : "getStatus";
        }
        // Reflection looks up the method by its exact parameter type, so the argument is declared
        // as ContextWrapper rather than Application; the result is cast to whatever T the caller
        // expects.
        return ReflectionHelpers.callStaticMethod(manager, method, ClassParameter.from(ContextWrapper.class, app));
    }

    private static Playlist playlist() {
        // Every field gets a value other than its default, so a round trip that drops any field
        // fails assertSamePlaylist; each call builds a new object so a manager changing the one it
        // holds cannot alter the expected value.
        Playlist playlist = new Playlist("pl-1", "Morning");
        playlist.description = "news";
        playlist.version = 3;
        playlist.timestamp = 1234L;
        playlist.title = "Morning news";
        playlist.type = "radio";
        playlist.language = "it";
        playlist.category = "talk";
        playlist.coverImage = "cover.png";
        playlist.created = 100L;
        playlist.modified = 200L;
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
        return playlist;
    }

    private void saveFile(String filename) throws Exception {
        new PlaylistFile(playlist()).save(app, filename);
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Fields are compared one by one and tracks in order, without relying on Playlist having
        // an equals method.
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getDescription(), actual.getDescription());
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertEquals(expected.getTitle(), actual.getTitle());
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getLanguage(), actual.getLanguage());
        assertEquals(expected.getCategory(), actual.getCategory());
        assertEquals(expected.getCoverImage(), actual.getCoverImage());
        assertEquals(expected.getCreated(), actual.getCreated());
        assertEquals(expected.getModified(), actual.getModified());
        assertEquals(expected.getTracks().size(), actual.getTracks().size());
        for (int i = 0; i < expected.getTracks().size(); i++) {
            assertSameTrack(expected.getTracks().get(i), actual.getTracks().get(i));
        }
    }

    private static void assertSameTrack(Playlist.Track expected, Playlist.Track actual) {
        assertEquals(expected.file, actual.file);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.trackType, actual.trackType);
    }

    @Test
    public void loadMakesAFreshFileTheCurrentPlaylist() throws Exception {
        saveFile("fresh.json");
        for (Class<? extends IntentService> manager : MANAGERS) {
            run(manager, load(manager, "fresh.json"));

            assertEquals("fresh.json", last(manager, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertSamePlaylist(playlist(), current(manager));
            assertEquals(PlaylistStatus.FRESH, check(manager, "status"));
        }
    }

    @Test
    public void loadRefusesStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        saveFile("old.json");
        // Sleeping 5 ms makes old.json older than the 1 ms MAX_AGE_MILLISECS given below, so its
        // load is refused as STALE.
        Thread.sleep(5);
        // Mode 0 writes a private file of plain text in the same directory that load reads from,
        // to produce ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("garbage.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        for (Class<? extends IntentService> manager : MANAGERS) {
            run(manager, load(manager, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            run(manager, load(manager, "missing.json"));
            assertEquals("NOT_FOUND", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            run(manager, load(manager, "garbage.json"));
            assertEquals("ERROR_LOADING", last(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // A LOAD with no filename is reported on the ERROR broadcast and not on
            // PLAYLIST_NOT_LOADED; the null checks that follow cover all four runs for this
            // manager.
            run(manager, request(manager, "LOAD"));
            assertEquals("ERROR_LOADING", lastErrorStatus(manager));
            assertNull(last(manager, "PLAYLIST_LOADED"));
            assertNull(current(manager));
        }
    }

    @Test
    public void expandAddsTheArrayTracksAfterThoseHandedOnAndSaves() throws Exception {
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        for (Class<? extends IntentService> manager : MANAGERS) {
            setCurrent(manager, playlist());

            run(manager, expand(manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILENAME", "expanded.json"));

            assertEquals("pl-1", last(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = current(manager);
            assertEquals("Morning", expanded.getName());
            assertEquals("news", expanded.getDescription());
            List<Playlist.Track> tracks = expanded.getTracks();
            // Managers may either keep the track of the playlist handed to them ahead of the array
            // tracks or drop it: with n array entries, n tracks means it was dropped and n + 1
            // means it comes first.
            int handed = tracks.size() - files.length;
            assertTrue(handed == 0 || handed == 1);
            if (handed == 1) {
                assertSameTrack(playlist().getTracks().get(0), tracks.get(0));
            }
            for (int i = 0; i < files.length; i++) {
                // This indexes titles by the length of files, so the two framework arrays must be
                // the same length.
                assertSameTrack(new Playlist.Track(files[i], titles[i], files[i], titles[i]), tracks.get(handed + i));
            }
            assertEquals("expanded.json", last(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, check(manager, "status"));
            PlaylistFile saved = new PlaylistFile();
            // Reading expanded.json back and comparing it with the manager's current playlist
            // checks that the save wrote the expanded tracks.
            saved.load(app, "expanded.json");
            assertSamePlaylist(expanded, saved.getPlaylist(app));
        }
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            run(manager, expand(manager));

            assertEquals("ERROR_EXPANDING", lastErrorStatus(manager));
            assertNull(last(manager, "PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            setCurrent(manager, playlist());
            run(manager, request(manager, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            assertEquals("saved.json", last(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // The current playlist is cleared before loading, so a match afterwards can only come
            // from saved.json.
            setCurrent(manager, null);

            run(manager, load(manager, "saved.json"));

            assertSamePlaylist(playlist(), current(manager));
        }
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            run(manager, request(manager, "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));

            assertEquals("ERROR_SAVING", lastErrorStatus(manager));
            assertEquals(PlaylistStatus.ERROR_SAVING, check(manager, "status"));
            // The failed save must not leave an empty or partial file behind.
            assertFalse(app.getFileStreamPath("none.json").exists());
        }
    }

    @Test
    public void afterCancelLoadAndExpandReportCancellation() throws Exception {
        saveFile("fresh.json");
        for (Class<? extends IntentService> manager : MANAGERS) {
            setCurrent(manager, playlist());

            // All three intents go to one instance in this order; CANCEL sends no ERROR of its
            // own, so exactly two are expected, one for each request it cancelled.
            run(manager, request(manager, "CANCEL"), load(manager, "fresh.json"), expand(manager));

            List<Intent> errors = broadcasts(name(manager, "broadcast", "ERROR"));
            assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
            assertEquals(2, errors.size());
            // The status follows the last request handled, which is the cancelled expand.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, check(manager, "status"));
            assertNull(last(manager, "PLAYLIST_LOADED"));
            assertNull(last(manager, "PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void statusChecksReportWhatTheLastRequestLeft() throws Exception {
        saveFile("fresh.json");
        for (Class<? extends IntentService> manager : MANAGERS) {
            // UNKNOWN is expected before this test has sent any request to the manager.
            assertEquals(PlaylistStatus.UNKNOWN, check(manager, "status"));

            run(manager, load(manager, "fresh.json"));

            assertEquals(PlaylistStatus.FRESH, check(manager, "status"));
            // The type witness fixes T to Boolean so that the reflective result unboxes for
            // assertFalse.
            assertFalse(this.<Boolean>check(manager, "isExpanding"));
            assertFalse(this.<Boolean>check(manager, "isLoadingOrExpanding"));
            assertFalse(this.<Boolean>check(manager, "isSavingOrExpanding"));
        }
    }
}
