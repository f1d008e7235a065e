/*
 * Robolectric tests of SocialNetwork_Facebook through AppWrapper's lifecycle: file table loading
 * and flushing, the key hash's Base64 form, session save and restore, activity results, the
 * signed-in player's profile, score and achievements, and the share dialog's pending call.
 * Request.graph holds the Graph answer the test sets for each path.
 */
package com.solsatra.android2d.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.solsatra.android.wrapper.AppWrapper;
import com.solsatra.android.wrapper.Installation;

import game.core.data.SocialState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkFacebookTest {

    @Before
    public void reset() {
        // Everything reset here is static and would leak from one test into the next.
        Session.setActiveSession(null);
        Request.graph.clear();
        SocialNetwork_Facebook.flushScheduled = false;
        SocialNetwork_Facebook.currentUser = null;
        SocialState.facebookStep = 0;
    }

    private static SharedPreferences saved(String table) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(table, Context.MODE_PRIVATE);
    }

    private static void waitForFlush(String table, String key) throws InterruptedException {
        // The flush is saved off the test's thread, so this polls for up to about two seconds and
        // then returns either way.
        for (int i = 0; i < 200 && !saved(table).contains(key); i++) {
            Thread.sleep(10);
        }
    }

    /** A session the player signed in with, active before the app starts. */
    private static Session signedIn() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.openForRead(new Session.OpenRequest(null));
        Session.setActiveSession(session);
        return session;
    }

    @Test
    public void startRegistersTheActivityLoadsTheTablesAndSavesThemOnceAfterPause() throws Exception {
        // Seeded before start so that onStart loads it into fileOffsets.
        saved("FileOfOffsets").edit().putInt("level1", 128).commit();
        signedIn();
        ActivityController<AppWrapper> controller = Installation.start(null);

        assertSame(controller.get(), AppWrapper.getActivity());
        assertNotNull(AppWrapper.getContext());
        assertEquals(Integer.valueOf(128), SocialNetwork_Facebook.fileOffsets.get("level1"));
        assertTrue(SocialNetwork_Facebook.fileLengths.isEmpty());

        SocialNetwork_Facebook.fileLengths.put("level1", 64);
        // Pause schedules the flush; since saveTable clears each file first, the offsets file
        // still holding 128 shows the loaded table was written back.
        controller.pause();
        waitForFlush("FileOfLengths", "level1");
        assertEquals(64, saved("FileOfLengths").getInt("level1", 0));
        assertEquals(128, saved("FileOfOffsets").getInt("level1", 0));

        // Later flushes (onStop with a session, onDestroy) save nothing.
        SocialNetwork_Facebook.fileLengths.put("level2", 32);
        // The sleep gives any stray flush time to run before checking that level2 was never saved.
        controller.stop().destroy();
        Thread.sleep(200);
        assertTrue(!saved("FileOfLengths").contains("level2"));
    }

    @Test
    public void keyHashIsStandardBase64WithANewlinePerStartedLine() {
        // 20 bytes fall short of one line; 57 bytes encode to exactly 76 characters, one full
        // line. i*37+250 only gives varied bytes, wrapping in the cast.
        byte[] digest = new byte[20];
        byte[] line = new byte[57];
        for (int i = 0; i < line.length; i++) {
            line[i] = (byte) (i * 37 + 250);
        }
        System.arraycopy(line, 0, digest, 0, 20);
        // Flag 0 gives the standard alphabet with padding and a newline after each started line:
        // 20 bytes give 28 characters and a newline, 57 give 76 and one newline, and no bytes give
        // an empty string.
        assertEquals(java.util.Base64.getEncoder().encodeToString(digest) + "\n", Base64.encodeToString(digest, 0));
        assertEquals(java.util.Base64.getEncoder().encodeToString(line) + "\n", Base64.encodeToString(line, 0));
        assertEquals("", Base64.encodeToString(new byte[0], 0));
    }

    @Test
    public void savedSessionIsRestoredAndReopenedAfterARestart() {
        signedIn();
        ActivityController<AppWrapper> first = Installation.start(null);
        Bundle state = new Bundle();
        // Saving the first activity's state stores the open session in the bundle; clearing the
        // active session makes the second start rebuild it from there.
        first.saveInstanceState(state);
        Session.setActiveSession(null);

        Installation.start(state);
        Session restored = Session.getActiveSession();
        assertNotNull(restored);
        assertEquals(SessionState.OPENED, restored.getState());
        assertTrue(restored.getPermissions().contains("email"));
    }

    @Test
    public void nothingIsRestoredWithoutSavedStateOrOverAnActiveSession() {
        Installation.start(null);
        assertNull(Session.getActiveSession());

        Bundle state = new Bundle();
        // The bundle holds a saved session, but an active one already exists: start must leave it
        // in place and unopened, still CREATED.
        Session.saveSession(signedIn(), state);
        Session active = new Session(RuntimeEnvironment.getApplication());
        Session.setActiveSession(active);
        Installation.start(state);
        assertSame(active, Session.getActiveSession());
        assertEquals(SessionState.CREATED, active.getState());
    }

    @Test
    public void activityResultGoesToTheSessionOnlyWhenOneExists() {
        Installation.start(null);
        // With no active session the result goes nowhere and facebookStep stays 0; once one
        // exists, the same result reaches it and facebookStep becomes 2.
        SocialNetwork_Facebook.onActivityResult(64206, Activity.RESULT_OK, null);
        assertEquals(0, SocialState.facebookStep);

        signedIn();
        SocialNetwork_Facebook.onActivityResult(64206, Activity.RESULT_OK, null);
        assertEquals(2, SocialState.facebookStep);
    }

    private static Session signInOnStartedApp() throws Exception {
        // Answers are set before the session opens, since opening triggers SessionStatusCallback,
        // which asks for "me" and then for user 42's scores and achievements.
        Request.graph.put("me", new JSONObject("{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.org\"}"));
        Request.graph.put("42/achievements", new JSONObject(
                "{\"data\":[{\"achievement\":{\"title\":\"First blood\",\"url\":\"http://example.org/a/1\"}}]}"));
        Session session = new Session(RuntimeEnvironment.getApplication());
        Session.setActiveSession(session);
        Installation.start(null);
        // The session was active during start but opens only now, with the started activity, so
        // the status callback runs after AppWrapper is up.
        session.openForRead(new Session.OpenRequest(AppWrapper.getActivity()));
        return session;
    }

    @Test
    public void signedInPlayerIsLoadedWithScoreAndAchievements() throws Exception {
        Request.graph.put("42/scores", new JSONObject("{\"data\":[{\"score\":1200},{\"score\":900}]}"));
        signInOnStartedApp();
        // Request callbacks wait for the main looper, so idle() lets the profile, score and
        // achievements land.
        Installation.idle();

        UserProfile player = SocialNetwork_Facebook.currentUser;
        assertEquals("42", player.userId);
        assertEquals("Ann", player.firstName);
        assertEquals("ann@example.org", player.email);
        // Of the two entries, 1200 and 900, the player's score becomes 1200.
        assertEquals(1200, player.score);
        assertEquals(1, player.achievements.length);
        assertEquals("First blood", player.achievements[0].title);
    }

    @Test
    public void emptyScoreDataLeavesTheScoreAndAFriendsScoreStaysOffThePlayer() throws Exception {
        Request.graph.put("42/scores", new JSONObject("{\"data\":[]}"));
        Request.graph.put("7/scores", new JSONObject("{\"data\":[{\"score\":300}]}"));
        signInOnStartedApp();
        Installation.idle();

        assertEquals("42", SocialNetwork_Facebook.currentUser.userId);
        // Empty score data leaves the score at 0, while achievements still load.
        assertEquals(0, SocialNetwork_Facebook.currentUser.score);
        assertNotNull(SocialNetwork_Facebook.currentUser.achievements);

        // Scores loaded for another user, 7, at index 2 must not reach currentUser.
        SocialNetwork_Facebook.loadScores("7", 2);
        Installation.idle();
        assertEquals(0, SocialNetwork_Facebook.currentUser.score);
    }

    @Test
    public void completedDialogClearsThePendingCallAndAnErrorKeepsIt() throws Exception {
        // pendingDialogCall is private, so it is set and read by reflection.
        Field pending = SocialNetwork_Facebook.class.getDeclaredField("pendingDialogCall");
        pending.setAccessible(true);
        FacebookDialog.PendingCall call = new FacebookDialog.PendingCall();
        Bundle posted = new Bundle();
        posted.putString(FacebookDialog.COMPLETION_GESTURE_KEY, "post");

        pending.set(null, call);
        new DialogCallback().onError(call, new Exception("network"), posted);
        assertSame(call, pending.get(null));

        new DialogCallback().onComplete(call, posted);
        assertNull(pending.get(null));
    }
}
