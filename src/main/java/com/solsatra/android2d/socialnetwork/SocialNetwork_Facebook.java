/*
 * Static bridge between the game's activity lifecycle and the Facebook SDK session, with all state
 * held in static fields shared by every caller. onCreate restores a saved session and reopens it
 * for read, onStart and onStop attach and detach the status callback, and onSaveInstanceState
 * stores the session for the next onCreate. Posts held as pending flags with saved fields are sent
 * from onResume when publish permission is present, after which every pending and retried flag is
 * cleared. Score and achievement reads run asynchronously, and their callbacks write into
 * currentUser and scoreList. onPause, onStop and onDestroy can start the single background cache
 * flush.
 */
package com.solsatra.android2d.socialnetwork;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.internal.CacheableRequestBatch;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android.wrapper.AppWrapper;
import com.solsatra.android.wrapper.SocialEvents;

import game.core.data.SocialState;

import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class SocialNetwork_Facebook
{
  /**
   * A "<userId>/scores" answer; getData() is its "data" array of score entries.
   */
  interface SCORE extends GraphObject
  {
    Object getData();
  }

  static OutputStream outputStream;
  /**
   * An empty value means no id is set, and onPause and onResume then skip app-event deactivation
   * and activation.
   */
  static String applicationId = "";
  private static int selectedIndex = -1;
  private static int defaultWidth = 50;
  private static int defaultHeight = 50;
  /**
   * Each pending flag means the matching saved fields hold a post not yet sent; onResume reads
   * them and then clears all four flags.
   */
  private static boolean achievementPending;
  private static boolean scorePending;
  private static boolean actionPending = false;
  private static String pendingAchievement;
  private static int pendingScore;
  /**
   * A pending action is posted to userId/type:object, with pendingAchievement stored under the key
   * held in pendingActionKey.
   */
  private static String pendingActionType;
  private static String pendingActionObject;
  private static String pendingActionKey;
  private static boolean feedPending = false;
  private static String pendingMessage;
  private static String pendingLink;
  private static String pendingName;
  private static String pendingCaption;
  private static String pendingDescription;
  private static String pendingPicture;
  private static String pendingTags;
  private static String pendingTags2;
  private static String pendingTags3;
  /**
   * Starts null; ScoreCallback with index -1 and the action post in onResume both dereference it,
   * so it must be set before either runs.
   */
  static UserProfile currentUser = null;
  static int pendingRequestCount = 0;

  /**
   * Cleared by onPostToWallComplete unless the dialog reported an exception.
   */
  private static FacebookDialog.PendingCall pendingDialogCall = null;
  /**
   * All four retried flags are reset to false on every onResume.
   */
  private static boolean achievementRetried = false;
  private static boolean scoreRetried = false;
  private static boolean actionRetried = false;
  private static boolean feedRetried = false;

  static FileIndex fileIndex = new FileIndex();
  /**
   * Filled by ScoreCallback for any index other than -1.
   */
  static ScoreList<GraphUser> scoreList = new ScoreList<>();

  /**
   * Requested when onCreate reopens a session whose token was loaded from saved state.
   */
  private static final List<String> readPermissions = Arrays.asList("public_profile", "email");
  private static final List<String> friendsPermissions = Arrays.asList("user_friends");
  /**
   * Requested by requestPublishPermissions; hasPublishPermission checks for this same permission
   * name.
   */
  private static final List<String> publishPermissions = Arrays.asList("publish_actions");

  /**
   * Attached in onStart, detached in onStop, and passed to the session restore and open calls in
   * onCreate.
   */
  private static Session.StatusCallback statusCallback = new SessionStatusCallback();

  private static FacebookDialog.Callback dialogCallback = new DialogCallback();
  public static boolean feedEnabled = false;
  public static boolean scoresEnabled = false;
  
  /**
   * Sends a GET on userId/achievements, wrapped in a cacheable batch handed to BatchRunner;
   * AchievementsCallback receives the answer for this profile.
   */
  static void loadAchievements(UserProfile profile) {
    Request request = new Request(Session.getActiveSession(), profile.userId + "/achievements", new Bundle(), HttpMethod.GET, new AchievementsCallback(profile));
    new BatchRunner(new CacheableRequestBatch(request));
  }
  
  /**
   * An exception returns at once and leaves pendingDialogCall set; any other result clears it,
   * whatever gesture was reported.
   */
  public static void onPostToWallComplete(Exception exception, Bundle results)
  {
    if (exception != null)
    {
      return;
    }
    String gesture = FacebookDialog.getNativeDialogCompletionGesture(results);
    if (!gesture.equals("cancel") && !gesture.equals("post"))
    {
      new StringBuilder("Facebook: PostToWall: completionGesture: ").append(gesture);
    }
    pendingDialogCall = null;
  }

  /**
   * Only non-null arguments are sent, and the three tag arguments share the key "tags", so the
   * last non-null one wins. The request runs asynchronously, and social event 2 fires right away,
   * before FeedPostCallback hears the outcome.
   */
  private static void postFeed(String message, String link, String name, String caption, String description, String picture, String tags, String tags2, String tags3)
  {
    Bundle bundle = new Bundle();

    if (message != null)
      bundle.putString("message", message);
    if (link != null)
      bundle.putString("link", link);
    if (name != null)
      bundle.putString("name", name);
    if (caption != null)
      bundle.putString("caption", caption);
    if (description != null)
      bundle.putString("description", description);
    if (picture != null)
      bundle.putString("picture", picture);
    if (tags != null)
      bundle.putString("tags", tags);
    if (tags2 != null)
      bundle.putString("tags", tags2);
    if (tags3 != null)
      bundle.putString("tags", tags3);
    
    Request request = new Request(Session.getActiveSession(), "me/feed", bundle, HttpMethod.POST, new FeedPostCallback());
    new RequestAsyncTask(request).execute();
    
    SocialEvents.onEvent(2, Settings.getLang());
  }

  /**
   * Returns false when there is no active session.
   */
  private static boolean hasPublishPermission()
  {
    Session session = Session.getActiveSession();
    return (session != null) && (session.getPermissions().contains("publish_actions"));
  }

  /**
   * Sets facebookStep to 1 before asking, and onActivityResult later moves it to 2. With no active
   * session the call throws NullPointerException, which onResume catches by posting directly.
   */
  private static void requestPublishPermissions()
  {
    SocialState.facebookStep = 1;
    Session session = Session.getActiveSession();
    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(AppWrapper.getActivity(), publishPermissions);
    session.requestNewPublishPermissions(request);
  }

  // Starts the background flush only once.
  private static void flushCache()
  {
    if (!flushScheduled)
    {
      flushScheduled = true;
      new Thread(new CacheFlushTask()).start();
    }
  }

  static Object lock = new Object();
  static int pendingCount = 0;
  /**
   * Replaced in onStart by the tables AppWrapper loads under FileOfOffsets and FileOfLengths.
   */
  static Hashtable<String, Integer> fileOffsets = new Hashtable<>();
  static Hashtable<String, Integer> fileLengths = new Hashtable<>();
  static int retryCount = 0;
  static ArrayList<String> queuedNames = new ArrayList<>();
  static ArrayList<String> queuedIds = new ArrayList<>();
  static ArrayList<String> queuedTokens = new ArrayList<>();
  static ArrayList<URL> queuedPictureUrls = new ArrayList<>();
  static ArrayList<URL> queuedLinkUrls = new ArrayList<>();
  static int queuedCount = 0;
  /**
   * Set once by flushCache, so later lifecycle calls start no second flush thread.
   */
  static boolean flushScheduled = false;

  /**
   * The result reaches the SDK only when a session is active; otherwise it is ignored and
   * facebookStep stays as it was.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (Session.getActiveSession() != null)
    {
      Session.getActiveSession().onActivityResult(AppWrapper.getActivity(), requestCode, resultCode, data);
      SocialState.facebookStep = 2;
    }
  }

  public static void onCreate(Bundle savedInstanceState)
  {
    PackageInfo packageInfo;
    try
    {
      // SHA hash of each signing certificate; the result is not used.
      PackageManager packageManager = AppWrapper.getActivity().getPackageManager();
      packageInfo = packageManager.getPackageInfo(AppWrapper.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] signatures = packageInfo.signatures;
      for (Signature signature : signatures) {
          MessageDigest messageDigest = MessageDigest.getInstance("SHA");
          messageDigest.update(signature.toByteArray());
          Base64.encodeToString(messageDigest.digest(), 0);
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    catch (NoSuchAlgorithmException e)
    {
    }
    // Turns on SDK logging of app events, which onResume activates and onPause deactivates.
    Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

    // A session is restored only when none is active and saved state exists, so a live session is
    // never replaced.
    if (Session.getActiveSession() == null && savedInstanceState != null)
    {
      Session session = Session.restoreSession(AppWrapper.getActivity(), null, statusCallback, savedInstanceState);
      Session.setActiveSession(session);
      // A token loaded from saved state is opened for read at once with the read permissions,
      // reporting through statusCallback.
      if ((session != null) && (session.getState() != null) && (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))) {
        Session.OpenRequest openRequest = new Session.OpenRequest(AppWrapper.getActivity()).setCallback(statusCallback);
        openRequest.setPermissions(readPermissions);
        session.openForRead(openRequest);
      }
    }
  }

  /**
   * Starts the same one-time flush as onPause, with no session check.
   */
  public static void onDestroy()
  {
    flushCache();
  }

  /**
   * Flushes first, then stops app-event tracking, which onResume starts again.
   */
  public static void onPause()
  {
    flushCache();

    if (!applicationId.equals("")) {
      if (AppWrapper.getContext() != null) {
    	  AppEventsLogger.deactivateApp(AppWrapper.getContext(), applicationId);
      }
    }
  }

  public static void onResume()
  {
    // Each pending post is sent once publish permission is present; if it is
    // missing on the second check, permission is requested and the post kept.
    if (achievementPending && hasPublishPermission())
    {
      // The copies feed both the write-back after a permission request and the direct post.
      String pendingAchievementCopy = pendingAchievement;
      if (!hasPublishPermission())
      {
        try
        {
          requestPublishPermissions();
          pendingAchievement = pendingAchievementCopy;
          achievementPending = true;
        }
        catch (Exception e)
        {
          Bundle bundle = new Bundle();
          bundle.putString("achievement", pendingAchievementCopy);
          // If the permission request throws, the achievement is posted anyway with the retry
          // callback.
          Request request = new Request(Session.getActiveSession(), "me/achievements", bundle, HttpMethod.POST, new AchievementRetryCallback());
          new RequestAsyncTask(request).execute();
        }
      }
      else
      {
        Bundle bundle = new Bundle();
        bundle.putString("achievement", pendingAchievementCopy);
        Request request = new Request(Session.getActiveSession(), "me/achievements", bundle, HttpMethod.POST, new AchievementPostCallback());
        new RequestAsyncTask(request).execute();
      }
    }

    if (scorePending && hasPublishPermission())
    {
      int pendingScoreCopy = pendingScore;
      if (!hasPublishPermission())
      {
        try
        {
          requestPublishPermissions();
          pendingScore = pendingScoreCopy;
          scorePending = true;
        }
        catch (Exception e)
        {
          Bundle bundle = new Bundle();
          bundle.putInt("score", pendingScoreCopy);
          Request request = new Request(Session.getActiveSession(), "me/scores", bundle, HttpMethod.POST, new ScoreRetryCallback());
          new RequestAsyncTask(request).execute();
        }
      }
      else
      {
        Bundle bundle = new Bundle();
        bundle.putInt("score", pendingScoreCopy);
        Request request = new Request(Session.getActiveSession(), "me/scores", bundle, HttpMethod.POST, new ScorePostCallback());
        new RequestAsyncTask(request).execute();
      }
    }

    if (actionPending && hasPublishPermission())
    {
      String pendingActionTypeCopy = pendingActionType;
      String pendingActionObjectCopy = pendingActionObject;
      String pendingActionKeyCopy = pendingActionKey;
      // The action's value is pendingAchievement, the same field the achievement post reads.
      String pendingActionAchievementCopy = pendingAchievement;
      if (!hasPublishPermission())
      {
        try
        {
          requestPublishPermissions();
          pendingActionType = pendingActionTypeCopy;
          pendingActionObject = pendingActionObjectCopy;
          pendingActionKey = pendingActionKeyCopy;
          pendingAchievement = pendingActionAchievementCopy;
          actionPending = true;
        }
        catch (Exception e)
        {
          Bundle bundle = new Bundle();
          bundle.putString(pendingActionKeyCopy, pendingActionAchievementCopy);
          // Path example: userId 42, type game and object win give 42/game:win.
          Request request = new Request(Session.getActiveSession(),
              currentUser.userId + "/" + pendingActionTypeCopy + ":" + pendingActionObjectCopy, bundle, HttpMethod.POST, new OpenGraphRetryCallback());
          new RequestAsyncTask(request).execute();
        }
      }
      else
      {
        Bundle bundle = new Bundle();
        bundle.putString(pendingActionKeyCopy, pendingActionAchievementCopy);
        Request request = new Request(Session.getActiveSession(),
            currentUser.userId + "/" + pendingActionTypeCopy + ":" + pendingActionObjectCopy, bundle, HttpMethod.POST, new OpenGraphPostCallback());
        new RequestAsyncTask(request).execute();
      }
    }

    // The label lets a successful permission request skip postFeed; a request that throws falls
    // through and posts.
    feed:
    {
      if (feedPending && hasPublishPermission())
      {
        String pendingMessageCopy = pendingMessage;
        String pendingLinkCopy = pendingLink;
        String pendingNameCopy = pendingName;
        String pendingCaptionCopy = pendingCaption;
        String pendingDescriptionCopy = pendingDescription;
        String pendingPictureCopy = pendingPicture;
        String pendingTagsCopy = pendingTags;
        String pendingTags2Copy = pendingTags2;
        String pendingTags3Copy = pendingTags3;
        if (!hasPublishPermission())
        {
          try
          {
            requestPublishPermissions();
            pendingMessage = pendingMessageCopy;
            pendingLink = pendingLinkCopy;
            pendingName = pendingNameCopy;
            pendingCaption = pendingCaptionCopy;
            pendingDescription = pendingDescriptionCopy;
            pendingPicture = pendingPictureCopy;
            pendingTags = pendingTagsCopy;
            pendingTags2 = pendingTags2Copy;
            pendingTags3 = pendingTags3Copy;
            feedPending = true;
            break feed;
          }
          catch (Exception e)
          {
            // Permission request failed: post directly.
          }
        }
        postFeed(pendingMessageCopy, pendingLinkCopy, pendingNameCopy, pendingCaptionCopy, pendingDescriptionCopy, pendingPictureCopy, pendingTagsCopy, pendingTags2Copy, pendingTags3Copy);
      }
    }
    // These lines run after every branch, so flags set back to true above are cleared as well, and
    // a post whose first permission check failed is dropped. A later resume posts nothing unless
    // the flags are set again.
    achievementPending = false;
    scorePending = false;
    actionPending = false;
    feedPending = false;

	achievementRetried = false;
    scoreRetried = false;
    actionRetried = false;
    feedRetried = false;
    
    // Mirrors onPause: app events start only with a non-empty id and an available context.
    if (!applicationId.equals("")) {
    	if (AppWrapper.getContext() != null) {
    	AppEventsLogger.activateApp(AppWrapper.getContext(), applicationId);
    }
  }
  }

  /**
   * Stores the session so that onCreate can restore it from savedInstanceState.
   */
  public static void onSaveInstanceState(Bundle outState)
  {
    if (Session.getActiveSession() != null)
      Session.saveSession(Session.getActiveSession(), outState);
  }

  public static void onStart()
  {
    // Both tables are replaced, not merged, on every start.
    fileOffsets = AppWrapper.loadTable("FileOfOffsets");
    fileLengths = AppWrapper.loadTable("FileOfLengths");

    if (Session.getActiveSession() != null)
      Session.getActiveSession().addCallback(statusCallback);
  }

  /**
   * Without an active session, the callback is not removed and the cache is not flushed.
   */
  public static void onStop()
  {
    if (Session.getActiveSession() != null)
    {
      Session.getActiveSession().removeCallback(statusCallback);
      flushCache();
    }
  }

  /**
   * ScoreCallback gets the index: -1 stores the first score returned on currentUser, any other
   * index stores it in scoreList.
   */
  static void loadScores(String userId, int index)
  {
	  // No parameters are sent and the request runs asynchronously, so the score arrives later
	  // through ScoreCallback.
	  Request request = new Request(Session.getActiveSession(), userId + "/scores", null, HttpMethod.GET, new ScoreCallback(index));
	  new RequestAsyncTask(request).execute();
  }

  /**
   * The id array holds 22 resource ids, with several slots reusing the EN one; it is local and
   * dropped when the block ends. After it, all four pending flags start false.
   */
  static
  {
    final int[] cannotGoBackStringIds = 
    	{
				  R.string.SOCIAL_CANNOT_GO_BACK_EN,
		          R.string.SOCIAL_CANNOT_GO_BACK_DE,
		          R.string.SOCIAL_CANNOT_GO_BACK_FR,
		          R.string.SOCIAL_CANNOT_GO_BACK_IT,
		          R.string.SOCIAL_CANNOT_GO_BACK_SP,
		          R.string.SOCIAL_CANNOT_GO_BACK_BR,
		          R.string.SOCIAL_CANNOT_GO_BACK_BR,
		          R.string.SOCIAL_CANNOT_GO_BACK_JP,
		          R.string.SOCIAL_CANNOT_GO_BACK_CN,
		          R.string.SOCIAL_CANNOT_GO_BACK_KR,
		          R.string.SOCIAL_CANNOT_GO_BACK_RU,
		          R.string.SOCIAL_CANNOT_GO_BACK_TR,
		          R.string.SOCIAL_CANNOT_GO_BACK_PL,
		          R.string.SOCIAL_CANNOT_GO_BACK_EN,
		          R.string.SOCIAL_CANNOT_GO_BACK_EN,
		          R.string.SOCIAL_CANNOT_GO_BACK_TH,
		          R.string.SOCIAL_CANNOT_GO_BACK_VI,
		          R.string.SOCIAL_CANNOT_GO_BACK_AR,
		          R.string.SOCIAL_CANNOT_GO_BACK_EN,
		          R.string.SOCIAL_CANNOT_GO_BACK_ZT,
		          R.string.SOCIAL_CANNOT_GO_BACK_EN,
		          R.string.SOCIAL_CANNOT_GO_BACK_EN,
    	};
    achievementPending = false;
    scorePending = false;
    actionPending = false;
    feedPending = false;
  }
}
