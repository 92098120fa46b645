package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The engine's static bridge to Google Play Games. Signed in, each call acts through the Games
 * clients of the signed-in account. Not signed in, it keeps the call in valueKey, valueId and
 * valueNo and starts the sign-in; UtilActivity.AfterSignin replays it once signed in.
 * The engine calls in on its own thread, so the work runs on the UI thread.
 */
public class NativeUtils {
    static final int RC_UNUSED = 5001;

    private static UtilActivity sActivity = null;

    public static void configure(Activity activity) {
        sActivity = (UtilActivity) activity;
    }

    public static void submitScore(final String leaderboardId, final int score) {
        run(UtilActivity.SUBMIT_SCORE, leaderboardId, score, new Runnable() {
            @Override
            public void run() {
                Games.getLeaderboardsClient(sActivity, sActivity.mSignedInAccount).submitScore(leaderboardId, score);
            }
        });
    }

    public static void showLeaderboard(final String leaderboardId) {
        run(UtilActivity.SHOW_LEADERBOARD, leaderboardId, 0, new Runnable() {
            @Override
            public void run() {
                Games.getLeaderboardsClient(sActivity, sActivity.mSignedInAccount)
                    .getLeaderboardIntent(leaderboardId).addOnSuccessListener(showScreen);
            }
        });
    }

    public static void showLeaderboards() {
        run(UtilActivity.SHOW_LEADERBOARDS, null, 0, new Runnable() {
            @Override
            public void run() {
                Games.getLeaderboardsClient(sActivity, sActivity.mSignedInAccount)
                    .getAllLeaderboardsIntent().addOnSuccessListener(showScreen);
            }
        });
    }

    public static void unlockAchievement(final String achievementId) {
        run(UtilActivity.UNLOCK_ACHIEVEMENT, achievementId, 0, new Runnable() {
            @Override
            public void run() {
                Games.getAchievementsClient(sActivity, sActivity.mSignedInAccount).unlock(achievementId);
            }
        });
    }

    public static void incrementAchievement(final String achievementId, final int steps) {
        run(UtilActivity.INCREMENT_ACHIEVEMENT, achievementId, steps, new Runnable() {
            @Override
            public void run() {
                Games.getAchievementsClient(sActivity, sActivity.mSignedInAccount).increment(achievementId, steps);
            }
        });
    }

    public static void showAchievements() {
        run(UtilActivity.SHOW_ACHIEVEMENTS, null, 0, new Runnable() {
            @Override
            public void run() {
                Games.getAchievementsClient(sActivity, sActivity.mSignedInAccount)
                    .getAchievementsIntent().addOnSuccessListener(showScreen);
            }
        });
    }

    // Quick match (mode 0: auto-matching)
    public static void startQuickGame() {
        run(UtilActivity.STARTMULTIGAME, null, 0, new Runnable() {
            @Override
            public void run() {
                sActivity.startQuickGame(0, null, null);
            }
        });
    }

    private static final OnSuccessListener<Intent> showScreen = new OnSuccessListener<Intent>() {
        @Override
        public void onSuccess(Intent intent) {
            sActivity.startActivityForResult(intent, RC_UNUSED);
        }
    };

    // Runs the job when signed in; else keeps it for AfterSignin and signs in.
    private static void run(final int key, final String id, final int no, final Runnable job) {
        final UtilActivity act = sActivity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.getSignedIn()) {
                    job.run();
                } else {
                    act.valueKey = key;
                    act.valueId = id;
                    act.valueNo = no;
                    act.signInGooglePlay();
                }
            }
        });
    }
}
