/*
 * Bridges the native game code to ads, Google sign-in and Play Games real-time multiplayer. Native
 * code posts numbered messages to the static handlerUtil, which runs the matching ad, room or send
 * action on the UI thread. Results go back through the static native methods at the end of the
 * class. Ads are built in _initAdMob and are only shown after the consent callback sets bInitAds.
 * Sign-in ends in onConnected, which creates the Play Games clients and then runs the request
 * parked in valueKey. A match starts in startQuickGame, whose polling thread advances mGameState
 * from the per-peer ParticipantState progress that room callbacks and incoming messages update.
 */
package com.evvolia.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talralin.gdpr.ADXGDPR;
import com.talralin.gdpr.ADXGDPR.ADXConsentListener;
import com.talralin.gdpr.ADXGDPR.ADXConsentState;
import com.dorroren.AdBannerView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.evvolia.s1945ii_gg.R;
import com.evvolia.s1945ii_gg.Striker1945II;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity itself is registered as the room's message listener in startQuickGame, so every
 * frame from a peer arrives in onRealTimeMessageReceived below.
 */
public class UtilActivity extends Cocos2dxActivity
    implements OnRealTimeMessageReceivedListener {

    /** Enable verbose debug logging? */
    static final boolean ENABLE_DEBUG = true;

    /** Tag for log messages. */
    public static final String TAG = "UtilActivity";

    /**
     * Keys for the request parked in valueKey. AfterSignin acts on SUBMIT_SCORE through
     * STARTMULTIGAME; any other key is only reported back to native code with the player id.
     */
    public static final int SUBMIT_SCORE = 1;
    public static final int UNLOCK_ACHIEVEMENT = 2;
    public static final int INCREMENT_ACHIEVEMENT = 3;
    public static final int SHOW_ACHIEVEMENTS = 4;
    public static final int SHOW_LEADERBOARDS = 5;
    public static final int SHOW_LEADERBOARD = 6;
    public static final int STARTMULTIGAME = 7;
    public static final int ENTERMULTIGAME = 8;
    public static final int LOGINPOPUP = 9;
    public static final int FRIEND_MULTIGAME = 10;
    public static final int INVITATION_MULTIGAME = 11;
    public static final int GIFTS_POPUP = 12;

    /**
     * Message type codes, carried as the first int of every exchanged payload.
     * onRealTimeMessageReceived dispatches on buff[0], and sendData sends the Active, 2Active and
     * Alive types unreliably and all other types reliably.
     */
    static final int kMessageTypeRandom  = 0;
    static final int kMessageTypeBegin   = 1;
    static final int kMessageTypeActive  = 2;
    static final int kMessageTypeDone    = 3;
    static final int kMessageType2Active = 12;
    static final int kMessageType2Done   = 13;

    static final int kMessageTypeParticipantRequest = 11;
    static final int kMessageTypeParticipantReply   = 12;
    static final int kMessageTypeAlive   = 10;
    static final int kMessageTypeHooking = 13;
    static final int kMessageTypeHooked  = 14;
    static final int kMessageTypeStoped  = 15;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to route
     * sign-in, player selection, invitation inbox and waiting-room results.
     */
    static final int RC_SIGN_IN = 9001;
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;

    /**
     * Match states held in mGameState. Their numeric order matters: the code tests ranges such as
     * >= kGameStateWaitingForRandom and <= kGameStateActive, so the waiting states must stay below
     * Active and Done.
     */
    static final int kGameStateWaitingForMatch  = 0;
    static final int kGameStateWaitingForRoom   = 1;
    static final int kGameStateWaitingForRandom = 2;
    static final int kGameStateWaitingForBegin  = 3;
    static final int kGameStateActive           = 4;
    static final int kGameStateDone             = 5;

    /**
     * End states, all 10 or above. The polling tick treats any mGameState >= kGameStateEndNone as
     * finished: it closes the room unless the state is EndStop, then stops the thread.
     */
    static final int kGameStateEndNone          = 10;
    static final int kGameStateEndStop          = 11;
    static final int kGameStateEndUnusual       = 12;
    static final int kGameStateEndTimeout       = 13;
    static final int kGameStateEndNoParticipant = 14;
    static final int kGameStateEndDisconnect    = 15;

    /**
     * Progress levels stored in ParticipantState.headway. The receive paths only raise headway,
     * each checking headway < level first. Dead at 0 is tested with > to mean still alive, so this
     * order must be kept.
     */
    static final int kParticipantsDead    = 0;
    static final int kParticipantsMatch   = 1;
    static final int kParticipantsRandom  = 2;
    static final int kParticipantsBegin   = 3;
    static final int kParticipantsActive  = 4;
    static final int kParticipantsDone    = 5;

    // 강제종료여부
    static boolean mGameLeave;

    /**
     * Shared match seed. It starts as this device's random value and is lowered to the smallest
     * random or begin seed seen, so peers that exchanged the same values settle on the same seed.
     */
    int mGameSeed;
    /**
     * Current match state. Room callbacks, activity results and the polling tick write it, all on
     * the UI thread, and every tick reports it to native code.
     */
    int mGameState;
    /**
     * uptimeMillis timestamp of the last stage start. The 20-second match timeout and the 4-second
     * random and begin timeouts are measured from it.
     */
    long mGameTimer;

    /**
     * Cleared when a peer announces more participants than this device knows. That blocks the
     * normal begin transition until connectedParticipant sees enough peers; the 4-second begin
     * timeout still applies.
     */
    boolean mGameStart;
    /**
     * Loop flag for the polling thread, set by closeRoom or by an end state. The thread checks it
     * after each tick's sleep, so it stops within one more cycle.
     */
    boolean mGameExit;
    /**
     * Largest participant count announced in received random messages; it is compared against
     * wholeParticipantCount to decide whether begin must wait.
     */
    int mParticipantsCount;

    /**
     * Set in onCreate to the newest instance and handed out by getJavaActivity.
     */
    static Activity actInstance = null;
    /**
     * Created in onCreate, so it is null until the activity exists; messages posted to it run on
     * the UI thread.
     */
    public static Handler handlerUtil = null;
    private AdBannerView mAdBannerView = null;
    private AdView mAdMiddle = null;
    private long mAdTime = 0;
    private InterstitialAd mInterstitial = null;
    // MoPub
    private MoPubView mMoPubBannerView = null;
    private MoPubView mMoPubMiddleView = null;
    private MoPubInterstitial mMoPubInterstitial = null;
    // AdMob
    private RewardedVideoAd mRewardedVideoAd = null;
    /**
     * Shared by preloadRewardAd and the loaded callback, so the flag 2 report cannot run while a
     * load request is being issued.
     */
    private final Object mVideoLock = new Object();
    // Client used to sign in with Google APIs
    GoogleSignInClient mGoogleSignInClient;
    // The currently signed in account.
    GoogleSignInAccount mSignedInAccount = null;

    // Clients used to interact with the Real Time Multiplayer system.
    private RealTimeMultiplayerClient mRealTimeMultiplayerClient = null;
    private InvitationsClient mInvitationsClient = null;

    /**
     * Filled once the current player is fetched after sign-in and empty until then. updateRoom and
     * onConnectedToRoom use it to find this device's participant id in a room.
     */
    String mCurrentPlayerId = "";

    private LeaderboardsClient mLeaderboardsClient = null;
    private AchievementsClient mAchievementsClient = null;

    /**
     * Request parked by callers until sign-in completes. AfterSignin runs it with valueId and
     * valueNo and then resets it to 0; every sign-in failure path also resets it to 0.
     */
    public int valueKey = 0;
    public int valueNo;
    public String valueId;

    /**
     * Becomes true in the consent callback of _initAdMob. The banner and reward methods return
     * early while it is false.
     */
    boolean bInitAds = false;

    /**
     * Non-null only while connected to a room; sendData, connectedParticipant,
     * disconnectedParticipant and message receipt return early when it is null.
     */
    String mRoomId = null;
    /**
     * This device's participant id in the current room. Loops over peers skip it, so self never
     * gets a ParticipantState.
     */
    String mMyId = null;
    String mIncomingInvitationId = null;
    /**
     * Latest participant list from the room callbacks, used for peer statuses and display names.
     */
    ArrayList<Participant> mParticipants = null;
    /**
     * Per-peer state keyed by participant id. startQuickGame creates it empty, and leaving the
     * room sets it to null; later callbacks test for null to tell that no match is set up.
     */
    Map<String, ParticipantState> mParticipantsState = null;

    /**
     * Random value drawn in startQuickGame and sent to peers in random messages; its minimum
     * across peers becomes mGameSeed.
     */
    int mMyRandom;//
    int mMySeed;//
    // Holds the configuration of the current room.
    RoomConfig mRoomConfig;//
    // NETWORK
    boolean mShowRoom; //
    /**
     * Fetched in startQuickGame; getConnectivityStatus needs startQuickGame to have run first.
     */
    ConnectivityManager connectivityManager = null;

    /**
     * Sets up the message handler, the Google sign-in client with the games-lite scope and email,
     * and NativeUtils. Ad views are not built here; they are built by _initAdMob, which the
     * handler runs for message 1200.
     */
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for UI event by task. (callback)
        handlerUtil = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1001 expects arg1 as the recipient bit mask and obj as the int[]
                // payload. Message 1007 expects obj as the invitation id. Unknown codes are
                // ignored.
                switch (msg.what) {
                    case 1002:
                        showAd();
                        break;
                    case 1003:
                        hideAd();
                        break;
                    case 1004:
                        preloadInterstitialAd();
                        break;
                    case 1005:
                        showInterstitialAd();
                        break;
                    case 1006:
                        closeRoom();
                        break;
                    case 1007:
                        clearInvite((String) msg.obj);
                        break;
                    case 1001:
                        sendData(msg.arg1, (int[]) msg.obj);
                        break;
                    case 1100:
                        showIxdeTro();
                        break;
                    case 1101:
                        closeIxdeTro();
                        break;
                    case 1310:
                        showBannerAd();
                        break;
                    case 1311:
                        hideBannerAd();
                        break;
                    case 1200:
                        _initAdMob();
                        break;
                    case 1201:
                        reloadAdmob();
                        break;
                    case 1300:
                        preloadRewardAd();
                        break;
                    case 1301:
                        showRewardAd();
                        break;
                    default:
                        break;
                }
            }
        };

        // Published before _init, so getJavaActivity returns this instance from then on.
        actInstance = this;

        mGoogleSignInClient = GoogleSignIn.getClient(this,
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .requestEmail()
                .build());

        _init();
    }
    private void _init() {
        NativeUtils.configure(this);
    }

    // MD5로 변환된 값을 가져오기
    final String md5(final String s) {
        // Returns the lowercase hex of the MD5 digest, 32 characters for its 16 bytes. getBytes
        // uses the platform default charset. Any exception falls through to the empty string
        // returned at the end.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before hex
                // conversion. Single digits are left-padded, so 0x0A becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch(Exception ex) {
        }
        return "";
    }

    // Admob 기본 요청 처리
    private AdRequest _getAdRequest() {
        // GDPR-CCPA 동의여부에 따라 요청구별
        if(Striker1945II.getAgreeGDPR()) {
            // With consent this is a plain request. Without consent the request carries the npa
            // extra set to "1" for the AdMob adapter, which asks for non-personalized ads.
            return new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    // AdMob init
    public void _initAdMob() {
        // Mobpub 광고 출력(초기화)
        ADXConsentState consentState = ADXConsentState.ADXConsentStateUnknown;
        // The consent state handed to ADXGDPR mirrors the stored GDPR agreement: Confirm when
        // agreed, Denied otherwise. The Unknown default is replaced in both branches.
        if(Striker1945II.getAgreeGDPR()) {
            consentState = ADXConsentState.ADXConsentStateConfirm;
        } else {
            consentState = ADXConsentState.ADXConsentStateDenied;
        }
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 하단 배너
        mMoPubBannerView = (MoPubView) inflater.inflate(R.layout.mopubadview, null);
        // Bottom banner: inflated from a layout, wrapped in a vertical LinearLayout pinned to the
        // bottom centre, and given a transparent background.
        mMoPubBannerView.setAdUnitId(getResources().getString(R.string.ADX_UNIT_BANNER_ID));
        mMoPubBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(@NonNull MoPubView banner) {
                Log.d("MoPub", "onBannerLoaded");
                // Both banner listeners record the load time in mAdTime; failures, clicks, expands
                // and collapses are only logged.
                mAdTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.d("MoPub", "onBannerFailed");
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                Log.d("MoPub", "onBannerClicked");
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                Log.d("MoPub", "onBannerExpanded");
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                Log.d("MoPub", "onBannerCollapsed");
            }
        });
        LinearLayout offsetLayout = new LinearLayout(this);
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, 0, 0, 0);
        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        offsetLayout.setOrientation(LinearLayout.VERTICAL);
        mMoPubBannerView.setBackgroundColor(Color.argb(0,0,0,0));
        // addContentView layers the wrapper over the existing game view instead of replacing it,
        // so the banner floats above the game.
        addContentView(offsetLayout, mParams);
        offsetLayout.addView(mMoPubBannerView);

        // 중간 360 배너
        mMoPubMiddleView = new MoPubView(this);
        // Middle banner: placed in a full-screen vertical LinearLayout layered over the game.
        // showAd and hideAd toggle its visibility.
        mMoPubMiddleView.setAdUnitId(getResources().getString(R.string.ADX_UNIT_MIDDLE_ID));
        mMoPubMiddleView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(@NonNull MoPubView banner) {
                Log.d("MoPub", "onBannerLoaded");
                mAdTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.d("MoPub", "onBannerFailed");
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                Log.d("MoPub", "onBannerClicked");
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                Log.d("MoPub", "onBannerExpanded");
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                Log.d("MoPub", "onBannerCollapsed");
            }
        });
        LinearLayout mExtraLayout = new LinearLayout(this);
        mExtraLayout.setOrientation(LinearLayout.VERTICAL);
        addContentView(mExtraLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mExtraLayout.addView(mMoPubMiddleView);

        // 전면 광고
        mMoPubInterstitial = new MoPubInterstitial(this, getResources().getString(R.string.ADX_UNIT_INTERSTITIAL_ID));
        // Interstitial events reach native code as flags: 2 loaded, 0 failed, 3 shown and 4
        // dismissed. Clicks are only logged.
        mMoPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                Log.d("MoPub", "onInterstitialLoaded");
                nativeInterstitialAdFlag(2);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.d("MoPub", "onInterstitialFailed");
                nativeInterstitialAdFlag(0);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                Log.d("MoPub", "onInterstitialShown");
                nativeInterstitialAdFlag(3);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                Log.d("MoPub", "onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                Log.d("MoPub", "onInterstitialDismissed");
                // Native code is told the interstitial was left before it receives the dismissed
                // flag.
                nativeLeaveInterstitial();
                nativeInterstitialAdFlag(4);
            }
        });

        // AdMob Init
        MobileAds.initialize(this, getResources().getString(R.string.AD_UNIT_ID));

        // AdMob 보상형 영상 출력(초기화)
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // Rewarded video uses the same flag scheme: 3 when started or opened, 4 when closed, 0 on
        // load failure and 2 when loaded. The reward itself goes through nativeVideoAdReward.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoStarted() {
                nativeVideoAdFlag(3);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                nativeVideoAdFlag(3);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                nativeVideoAdFlag(4);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                nativeVideoAdFlag(0);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                // Takes the same lock as preloadRewardAd, so this report waits until any load call
                // in progress has been issued.
                synchronized(mVideoLock) {
                    nativeVideoAdFlag(2);
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
            }

            @Override
            public void onRewarded(RewardItem reward) {
                nativeVideoAdReward();
            }
        });

        // 위의 정보들 Mobpototal에 초기화 만들기
        ADXGDPR.initWithSaveGDPRState(this, getResources().getString(R.string.ADX_UNIT_INTERSTITIAL_ID), consentState, new ADXConsentListener() {
            // Runs when ADXGDPR reports a consent result, whatever its value. This is where
            // bInitAds becomes true and the first banner, interstitial and rewarded loads start.
            @Override
            public void onResult(@NonNull ADXConsentState adxConsentState) {
                // 준비 완료 광고 요청
                bInitAds = true;
                // 광고 초기화가 제대로 되었을경우 기본 광고 load
                loadBanner();
                // 준비 완료 광고 요청
                preloadInterstitialAd();
                // 광고 초기화가 제대로 되었을경우 보상형 광고 load
                preloadRewardAd();
            }
        });

        // 아시아 광고 전용
        mAdBannerView = (AdBannerView) inflater.inflate(R.layout.ixdetro, null);
        // Regional banner: added at the bottom centre over the game like the MoPub bottom banner,
        // and closed until showIxdeTro opens it.
        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cParams.setMargins(0, 0, 0, 0);
        cParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mAdBannerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        addContentView(mAdBannerView, cParams);
        if (mAdBannerView != null) {
            // The regional banner starts closed until showIxdeTro.
            mAdBannerView.adClose();
        }
    }

    // AdMob reload 하는 처리
    public void reloadAdmob() {
        // Reloads the MoPub middle banner and interstitial; the rewarded video is reloaded only
        // through preloadRewardAd.
        if (mMoPubMiddleView != null) {
            mMoPubMiddleView.loadAd();
        }
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.load();
        }
    }

    // MoPub loadBanner
    public void loadBanner() {
        // Starts loading both banners but keeps them GONE; showBannerAd and showAd make them
        // visible later.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.loadAd();
            mMoPubBannerView.setVisibility(View.GONE);
        }
        if (mMoPubMiddleView != null) {
            mMoPubMiddleView.loadAd();
            mMoPubMiddleView.setVisibility(View.GONE);
        }
    }

    /** 로그인 실패 */
    public void onSignInFailed() {
        // Drops any request parked for after sign-in.
        valueKey = 0;
    }

    public boolean getSignedIn() {
        // True once onConnected has stored an account. signOutGooglePlay clears the account at
        // once, before sign-out completes.
        return (mSignedInAccount != null);
    }

    public void signInGooglePlay() {
        this.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    // Account name: the signed-in account's email, else the device's first Google account. Without
    // the GET_ACCOUNTS permission the AccountManager throws SecurityException to the caller.
    public String getAccountName() {
        if (mSignedInAccount != null && mSignedInAccount.getEmail() != null) {
            return mSignedInAccount.getEmail();
        }
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        // Returns null when the device has no Google account.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public void signOutGooglePlay() {
        // The sign-out result is awaited only to null the multiplayer clients. The account is
        // cleared right after this call, so getSignedIn turns false immediately.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
            new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // at this point, the user is signed out.
                    onDisconnected();
                }
            });
        this.mSignedInAccount = null;
    }
    /**
     * Runs after a successful silent or interactive sign-in and builds every Play Games client
     * from the new account. The invitation callback registered here is unregistered in onPause,
     * and the silent sign-in in onResume registers it again.
     */
    private void onConnected(GoogleSignInAccount signedInAccount) {

        mSignedInAccount = signedInAccount;
        mRealTimeMultiplayerClient = Games.getRealTimeMultiplayerClient(this,
            mSignedInAccount);
        mInvitationsClient = Games.getInvitationsClient(this, mSignedInAccount);
        mInvitationsClient.registerInvitationCallback(mInvitationCallback);

        Log.d("UtilActivity", "LogIn Success.");
        // The email goes to native code only when present. Any exception while reading it is
        // swallowed, so the rest of the setup still runs.
        try {
            String str = mSignedInAccount.getEmail();
            if(str!=null) {
                nativeAccountName(str);
            }
        } catch (Exception e) {
        }
        mLeaderboardsClient = Games.getLeaderboardsClient(this, mSignedInAccount);
        mAchievementsClient = Games.getAchievementsClient(this, mSignedInAccount);
        // The player lookup is asynchronous. AfterSignin runs on completion even if the lookup
        // failed, and in that case mCurrentPlayerId keeps its previous value.
        Games.getPlayersClient(this, mSignedInAccount).getCurrentPlayer()
            .addOnSuccessListener(
                new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        mCurrentPlayerId = player.getPlayerId();
                        Log.d("UtilActivity", player.getDisplayName());
                    }
                })
            .addOnCompleteListener(this, new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {
                    AfterSignin();   // 로그인 후 처리
                }
            });
    }

    private void onDisconnected() {
        // Only the multiplayer clients are cleared; the leaderboard and achievement clients keep
        // their last values.
        mRealTimeMultiplayerClient = null;
        mInvitationsClient = null;
    }

    public void signInSilently() {
        // Failure is handled like a failed interactive sign-in: the parked request is dropped,
        // native code gets an empty id with key -1, and the multiplayer clients are cleared.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
            new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        Log.d("UtilActivity", "signInSilently");
                        onConnected(task.getResult());
                    } else {
                        // Player will need to sign-in explicitly using via UI.
                        valueKey = 0;
                        nativeLeaveSignIn("", -1);
                        onDisconnected();
                    }
                }
            });
    }

    public void interactiveSignIn() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    // Banner광고 보여주기
    public void showBannerAd() {
        // 광고 초기화가 되었는지 조회
        if (bInitAds == false) {
            return;
        }
        // Only the bottom banner is affected; the middle banner is controlled by showAd and
        // hideAd.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.setVisibility(View.VISIBLE);
        }
    }

    // Banner광고 숨기기
    public void hideBannerAd() {
        // 광고 초기화가 되었는지 조회
        if (bInitAds == false) {
            return;
        }
        if (mMoPubBannerView != null) {
            mMoPubBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Not gated by bInitAds, only by the view existing. It makes the middle banner visible and
     * scales it from half size to full size about its centre over 160 ms, accelerating.
     */
    public void showAd() {
        if (mMoPubMiddleView != null) {
            mMoPubMiddleView.setVisibility(View.VISIBLE);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setDuration(160);
            mMoPubMiddleView.startAnimation(animationSet);
        }
    }

    public void hideAd() {
        if (mMoPubMiddleView != null) {
            mMoPubMiddleView.setVisibility(View.GONE);
        }
    }

    // 전면 광고(MoPub) 로드하는처리
    public void preloadInterstitialAd() {
        // Without an interstitial object, native code immediately gets flag 0, the same report as
        // a load failure.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.load();
        } else {
            nativeInterstitialAdFlag(0);
        }
    }

    // 전면 광고(MoPub) 보여주기
    public void showInterstitialAd() {
        if (mMoPubInterstitial != null) {
            // Shows only if the MoPub object exists; whether an ad is loaded is not checked here.
            mMoPubInterstitial.show();
        }
    }

    // 보상형 광고(AdMob) load
    public void preloadRewardAd() {
        // 광고 초기화가 되었는지 조회
        if (bInitAds == false) {
            // Reports flag 0 so native code does not wait for a load that is never started.
            nativeVideoAdFlag(0);
            return;
        }
        if (mRewardedVideoAd == null) {
            nativeVideoAdFlag(0);
            return;
        }
        // Builds its own request instead of calling _getAdRequest. It always attaches an extras
        // bundle, which carries npa=1 only when there is no consent.
        synchronized(mVideoLock) {
            Bundle extras = new Bundle();
            if (!Striker1945II.getAgreeGDPR()) {
                extras.putString("npa", "1");
            }
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            mRewardedVideoAd.loadAd(getResources().getString(R.string.ADX_UNIT_REWARD_ID), adRequest);
        }
    }

    // 준비된 보상 광고(AdMob) 보여주기
    public void showRewardAd() {
        // 광고 초기화가 되었는지 조회
        if (bInitAds == false) {
            return;
        }
        // AdMob Ads 적재되어 있는지 조회
        if (mRewardedVideoAd == null) {
            return;
        }
        // 적재되어 있을경우 표시
        if (mRewardedVideoAd.isLoaded()) {
            // Nothing is reported when no video has loaded yet.
            mRewardedVideoAd.show();
        }
    }

    // 아시아 광고 보여주기
    public void showIxdeTro() {
        if (mAdBannerView != null) {
            mAdBannerView.adShow();
        }
    }

    //아시아 광고 숨기기
    public void closeIxdeTro() {
        if (mAdBannerView != null) {
            mAdBannerView.adClose();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onConnected, which the silent sign-in
        // in onResume triggers again.
        super.onPause();

        if (mInvitationsClient != null) {
            mInvitationsClient.unregisterInvitationCallback(mInvitationCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Silent sign-in repeats on every resume, so onConnected and AfterSignin run again after
        // each successful return to the activity.
        signInSilently();
    }
    @Override
    protected void onDestroy() {
        // The MoPub views and the interstitial are destroyed before the base activity's teardown.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }
        if (mMoPubMiddleView != null) {
            mMoPubMiddleView.destroy();
        }
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        // closeRoom leaves any room and flags the polling thread to exit. The EndStop state set
        // after it tells a tick that is still pending not to call closeRoom again.
        closeRoom();
        super.onStop();
        mGameState = kGameStateEndStop;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        Log.d("UtilActivity", "*** Test, status " + requestCode + ":" + responseCode);

        switch(requestCode) {
            case RC_SIGN_IN:  // 로그인 처리
                // On failure the parked request is dropped, native code gets an empty id with key
                // -1, and the multiplayer clients are cleared, the same as a failed silent
                // sign-in.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                if (result.isSuccess()) {
                    // The signed in account is stored in the result.
                    Log.d("UtilActivity", "onActivityResult");
                    onConnected(result.getSignInAccount());
                } else {
                    Log.d("UtilActivity", "LogIn Fail.");
                    String message = "ERROR: " + result.getStatus().getStatusMessage() + " - CODE: " + result.getStatus().getStatusCode();
                    valueKey = 0;
                    nativeLeaveSignIn("", -1);
                    onDisconnected();
                }
                break;
            case RC_SELECT_PLAYERS:   // 대전상대를 선택화면
                // Cancelling either picker notifies native code and starts no match.
                if (responseCode != Activity.RESULT_OK) {
                    multiInvitationClosed();
                    return;
                }
                Log.d("UtilActivity", "Starting game (select players OK).");
                // Get all of the selected players
                startQuickGame(1, null, intent);
                break;
            case RC_INVITATION_INBOX:   // 초대받은 사람의 목록 화면
                if (responseCode != Activity.RESULT_OK) {
                    multiInvitationClosed();
                    return;
                }
                Log.d("UtilActivity", "Starting game (invitation inbox OK).");
                // The inbox returns the chosen invitation in the invitation extra, and its id is
                // accepted through startQuickGame mode 2.
                Bundle extras = intent.getExtras();
                Invitation inv = extras.getParcelable("invitation");
                // and get back the invitation id for the player they selected.
                startQuickGame(2, inv.getInvitationId(), null);
                break;
            case RC_WAITING_ROOM:   // 초대받은 목록화면에서 사람을 선택시 초기화 및 대전준비 처리
                // mShowRoom is already false when a random message closed the waiting room with
                // finishActivity and started the exchange, so that late result is ignored.
                if (mShowRoom == false) {
                    return;
                }
                mShowRoom = false;
                if (responseCode == Activity.RESULT_OK) {
                    // ready to start playing
                    Log.d("UtilActivity", "Starting game (waiting room returned OK).");
                    waitingRoomResult();
                }
                else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                    // player indicated that they want to leave the room
                    Log.d("onActivityResult", "responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM");
                    // Leaving from the waiting room ends the match as EndUnusual, and backing out
                    // ends it as EndNone. Both are end states, so the next tick stops the polling
                    // thread.
                    closeRoom();
                    mGameState = kGameStateEndUnusual;
                }
                else if (responseCode == Activity.RESULT_CANCELED) {
                    // Dialog was cancelled (user pressed back key, for instance). In our game,
                    // this means leaving the room too.
                    Log.d("onActivityResult", "responseCode == Activity.RESULT_CANCELED");
                    closeRoom();
                    mGameState = kGameStateEndNone;
                }
                else {
                    // Any other result only sets EndNone; the next tick sees the end state and
                    // calls closeRoom.
                    Log.d("onActivityResult", "responseCode == None");
                    mGameState = kGameStateEndNone;
                }
                break;
        }
    }
    private void AfterSignin() {
        // Runs the request that was waiting for sign-in, then reports the player id and the key to
        // native code and clears the key. A score submission also opens that leaderboard.
        switch(valueKey) {
            case SUBMIT_SCORE:
                NativeUtils.submitScore(valueId, valueNo);
                NativeUtils.showLeaderboard(valueId);
                break;
            case UNLOCK_ACHIEVEMENT:
                NativeUtils.unlockAchievement(valueId);
                break;
            case INCREMENT_ACHIEVEMENT:
                NativeUtils.incrementAchievement(valueId, valueNo);
                break;
            case SHOW_ACHIEVEMENTS:
                NativeUtils.showAchievements();
                break;
            case SHOW_LEADERBOARDS:
                NativeUtils.showLeaderboards();
                break;
            case SHOW_LEADERBOARD:
                NativeUtils.showLeaderboard(valueId);
                break;
            case STARTMULTIGAME:
                NativeUtils.startQuickGame();
                break;
        }
        nativeLeaveSignIn(mCurrentPlayerId, valueKey);
        valueKey = 0;
    }

    /** 방을 넘기고나서 대전 로직 초기화 */
    void waitingRoomResult() {
        // Moves to the random exchange. It restarts the stage timer, resets every peer's timer and
        // broadcasts this device's random value with the peer count. The bitone -1 has every bit
        // set, which sendData's mask test matches for every peer.
        Log.d("UtilActivity", "waitingRoomResult");

        mGameState = kGameStateWaitingForRandom;
        mGameTimer = SystemClock.uptimeMillis();
        // Requires the map created by startQuickGame; dead entries are included in the count sent
        // below.
        for (String key : mParticipantsState.keySet()) {
            mParticipantsState.get(key).timer = mGameTimer;
        }
        multiSendRandom(-1, mMyRandom, mParticipantsState.size());
    }
    // 게임 시작
    void waitingToBegin() {
        Log.d("UtilActivity", "waitingToBegin");

        // Agrees on a seed by taking the minimum of this device's random value and every known
        // peer's random. For example, its own 50 with peers at 17 and 80 gives 17. The seed and
        // the room id's hash are then broadcast as the begin message.
        mGameState = kGameStateWaitingForBegin;
        mGameTimer = SystemClock.uptimeMillis();
        for (String key : mParticipantsState.keySet()) {
            ParticipantState ps = mParticipantsState.get(key);
            if (mGameSeed > ps.random) mGameSeed = ps.random;
            ps.timer = mGameTimer;
        }
        multiSendBegin(-1, mGameSeed, mRoomId.hashCode());
    }

    boolean getConnectivityStatus() {
        // Counts only Wi-Fi and mobile networks as connected. No active network, or any other
        // network type, returns false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    public void startFriendsGame() {
        // Shows a list of friends to invite:
        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 3;
        // The picker allows 1 to 3 opponents, and the result returns to onActivityResult under
        // RC_SELECT_PLAYERS. It needs the multiplayer client from a completed sign-in.
        mRealTimeMultiplayerClient.getSelectOpponentsIntent(MIN_OPPONENTS, MAX_OPPONENTS)
            .addOnSuccessListener(
                new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_SELECT_PLAYERS);
                    }
                });
    }

    /**
     * Opens the invitation inbox, and the choice returns under RC_INVITATION_INBOX. It needs the
     * invitations client created in onConnected.
     */
    public void startInvitationGame() {
        // Shows a list of invitations to join:
        mInvitationsClient.getInvitationInboxIntent()
            .addOnSuccessListener(
                new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_INVITATION_INBOX);
                    }
                });
    }
    // 대전용변수 초기화
    // mode  0: matching, 1: select players, 2: invitation inbox
    public void startQuickGame(int mode, String invitationId, Intent data) {
        // Resets all match state before any room request, so callbacks for this match see an empty
        // mParticipantsState, the WaitingForMatch state and a fresh timer.
        mMyId = null;
        mMyRandom = new Random().nextInt();
        mGameState = kGameStateWaitingForMatch;
        mGameSeed  = mMyRandom;     //
        mGameStart = true;
        mGameExit = false;
        mGameLeave = false;
        mGameTimer = SystemClock.uptimeMillis();
        mParticipants = null;
        mParticipantsState = new HashMap<String, ParticipantState>();
        mParticipantsCount = 0;
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        final int MIN_PLAYERS = 3, MAX_PLAYERS = 3;
        // Mode 0 automatches exactly 3 players with no role mask, using variant 2. The activity
        // receives messages and mRoomStatusUpdateCallback receives peer events.
        if (mode == 0) {
            Bundle am = RoomConfig.createAutoMatchCriteria(MIN_PLAYERS, MAX_PLAYERS, 0); // 0-exclusive
            mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setOnMessageReceivedListener(this)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setAutoMatchCriteria(am)
                .setVariant(2)
                .build();
            mRealTimeMultiplayerClient.create(mRoomConfig);
        } else if (mode == 1) {
            ArrayList<String> invitees = data.getStringArrayListExtra("players");
            // Automatch only fills what the invitees leave. One invitee gives 3 - 1 = 2 automatch
            // slots, and three invitees give 0, so no criteria are set.
            int extracnt = MAX_PLAYERS - invitees.size();
            Bundle am = null;
            if (extracnt > 0) am = RoomConfig.createAutoMatchCriteria(extracnt, extracnt, 0); // 0-exclusive
            RoomConfig.Builder roomBuilder = RoomConfig.builder(mRoomUpdateCallback);
            roomBuilder.addPlayersToInvite(invitees);
            roomBuilder.setOnMessageReceivedListener(this);
            roomBuilder.setRoomStatusUpdateCallback(mRoomStatusUpdateCallback);
            if (am != null) roomBuilder.setAutoMatchCriteria(am);
            roomBuilder.setVariant(2);
            mRoomConfig = roomBuilder.build();
            mRealTimeMultiplayerClient.create(mRoomConfig);
        } else if (mode == 2) {
            // Mode 2 joins the invitation chosen in the inbox instead of creating a room; the join
            // success is only logged.
            mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setInvitationIdToAccept(invitationId)
                .setOnMessageReceivedListener(this)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setInvitationIdToAccept(invitationId)
                .setVariant(2)
                .build();
            mRealTimeMultiplayerClient.join(mRoomConfig)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("UtilActivity", "Room Joined Successfully!");
                    }
                });
        }

        // Starts false; showWaitingRoom sets it once the waiting room is launched.
        mShowRoom = false;
        // Polling thread: every 500 ms it posts one tick to the UI thread, so every state change
        // below runs on the same thread as the room callbacks. It loops until mGameExit is set.
        new Thread(new Runnable(){
            @Override
            public void run() {
                do {
                    try{
                        Thread.sleep(500);
                        if (!Thread.interrupted()) {
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    Log.d("UtilActivity", "nativeMultiState send");
                                    long time = SystemClock.uptimeMillis();
                                    int countreq = 0, countack = 0;

                                    // Peers are only examined while a match is set up; a null map,
                                    // as after leaving the room, leaves both counts at 0.
                                    if (mParticipantsState != null) {
                                        // From the random exchange on, peers that Play Games
                                        // reports as left or unresponsive are marked dead, which
                                        // removes them from the counts below.
                                        if (mParticipants != null && mGameState >= kGameStateWaitingForRandom) {
                                            for (Participant p : mParticipants) {
                                                String pid = p.getParticipantId();
                                                if (mMyId != null && mMyId.equals(pid)) continue;
                                                ParticipantState ps = mParticipantsState.get(pid);
                                                // participant status 4: left, 6: unresponsive
                                                if (ps != null && ps.headway != kParticipantsDead && (p.getStatus() == Participant.STATUS_LEFT || p.getStatus() == Participant.STATUS_UNRESPONSIVE)) {
                                                    disconnectedParticipant(pid);
                                                }
                                            }
                                        }
                                        // countreq counts live peers and countack counts those
                                        // that reached the current stage: random received, begin
                                        // received, or done. For example, 3 live peers of which 2
                                        // sent random give 3 and 2, so the random stage keeps
                                        // waiting.
                                        for (String key : mParticipantsState.keySet()) {
                                            ParticipantState ps = mParticipantsState.get(key);
                                            if (ps.headway != kParticipantsDead) {
                                                countreq++;
                                                if (mGameState == kGameStateWaitingForRandom) {
                                                    if (ps.headway >= kParticipantsRandom) countack++;
                                                } else if (mGameState == kGameStateWaitingForBegin) {
                                                    if (ps.headway >= kParticipantsBegin) countack++;
                                                } else if (mGameState == kGameStateActive) {
                                                    if (ps.headway == kParticipantsDone) countack++;
                                                }
                                            }
                                        }
                                    }
                                    // Until a waiting room opens, the match times out 20 seconds
                                    // after startQuickGame; a tick at 20,500 ms ends it as
                                    // EndTimeout. WaitingForRoom itself has no timeout in this
                                    // tick.
                                    if (mGameState == kGameStateWaitingForMatch) {
                                        if ((time - mGameTimer) > 20000) {
                                            Log.d("UtilActivity", "nativeMultiState timeout!!!");
                                            mGameState = kGameStateEndTimeout;
                                        }
                                    } else if (mGameState == kGameStateWaitingForRandom) {
                                        // Advances when every live peer has sent its random value,
                                        // or after 4 seconds regardless. countreq > 0 stops an
                                        // empty room from advancing at once.
                                        if ((countreq > 0 && countreq == countack) || (time - mGameTimer) > 4000) {
                                            waitingToBegin();
                                        }
                                    } else if (mGameState == kGameStateWaitingForBegin) {
                                        // Game begin
                                        if ((countreq > 0 && countreq == countack && mGameStart) || (time - mGameTimer) > 4000) {
                                            // On the 4-second timeout with no live peer, the match
                                            // ends as EndNoParticipant. Otherwise play starts even
                                            // if some peers have not sent begin.
                                            if (countreq == 0) {
                                                mGameState = kGameStateEndNoParticipant;
                                            } else {
                                                mGameState = kGameStateActive;
                                            }
                                        }
                                    } else if (mGameState == kGameStateActive) {
                                        // Game over
                                        if (countreq == countack) {
                                            // With every peer done, or none left alive (0 equals
                                            // 0), the state becomes Done. Done is below the end
                                            // states, so ticks keep reporting it until closeRoom
                                            // sets mGameExit.
                                            mGameState = kGameStateDone;
                                        }
                                    }
                                    if (mGameState == kGameStateActive) {
                                        // The network is checked only during play; losing both
                                        // Wi-Fi and mobile ends the match as EndDisconnect.
                                        if (!getConnectivityStatus()) {
                                            mGameState = kGameStateEndDisconnect;
                                        }
                                    }
                                    // Native code sees the state and the live peer count on every
                                    // tick, including the final end state.
                                    nativeMultiState(mGameState, countreq);
                                    Log.d("UtilActivity", "mGameState : " + mGameState + " : " + countreq);
                                    if (mGameState >= kGameStateEndNone) {
                                        // EndStop skips closeRoom because onStop has already
                                        // called it.
                                        if (mGameState != kGameStateEndStop) {closeRoom();}
                                        mGameExit = true;
                                    }
                                }
                            });
                        }
                    } catch(InterruptedException e){
                    }
                } while (!mGameExit);
            }
        }).start();
    }

    // 데이터를 받아오는 처리
    // 사용자간 서로간에 가지고 어야할 데이터 전송방식 결정 다른사람에 데이터 전송
    @Override
    public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {
        // Messages that arrive outside a room are dropped.
        if (mRoomId == null) {
            return;
        }
        final String pid = realTimeMessage.getSenderParticipantId();
        // The first message from an unknown sender registers it with sending disabled; updateRoom
        // turns sending on for it at the next room update.
        connectedParticipant(pid, false);
        final ParticipantState ps = mParticipantsState.get(pid);
        // Dead peers stay ignored; receiving from them does not revive them.
        if (ps.headway == kParticipantsDead) {
            return;
        }
        ps.timer = SystemClock.uptimeMillis();

        byte[] array = realTimeMessage.getMessageData();
        if (array == null) {
            return;
        }
        // byte2int drops trailing bytes beyond a multiple of 4, and an empty result is ignored.
        final int[] buff = byte2int(array);
        if (buff.length == 0) {
            return;
        }

        // Random message layout: [type, random, announced count]. Payloads shorter than 3 ints are
        // ignored.
        if (buff[0] == kMessageTypeRandom) {
            if (buff.length < 3) {
                return;
            }
            Log.d("UtilActivity", "Received random number:"+buff[1]+", count:"+buff[2]);
            ps.random = buff[1];    // 사용자 랜덤값부여
            if (ps.headway < kParticipantsRandom) ps.headway = kParticipantsRandom;
            ps.setDisplayName();
            multiRecvRandom(pid, ps.alias, buff);
            // Keeps the largest announced count. If it exceeds the peers known here, mGameStart is
            // cleared so the begin stage waits. For example, an announced 3 with 2 known blocks
            // begin until a third peer arrives or 4 seconds pass.
            if (mParticipantsCount < buff[2]) mParticipantsCount = buff[2];
            if (mParticipantsCount > wholeParticipantCount()) {
                mGameStart = false;
            }
            // A random message that arrives while the waiting room is open closes it, and this
            // device joins the exchange at once. mShowRoom false turns the later RC_WAITING_ROOM
            // result into a no-op.
            if (mShowRoom) {
                Log.d("UtilActivity", "Starting game (force close).");
                mShowRoom = false;
                finishActivity(RC_WAITING_ROOM);
                waitingRoomResult();
            }
        } else if (buff[0] == kMessageTypeBegin) {
            // Begin message: buff[2] is taken as the peer's seed and the smaller seed is kept, the
            // same minimum rule as waitingToBegin.
            if (buff.length < 3) {
                return;
            }
            Log.d("UtilActivity", "Begin message received - seed:"+buff[2]);
            if (mGameSeed > buff[2]) {
                mGameSeed = buff[2];
            }
            if (ps.headway < kParticipantsBegin) ps.headway = kParticipantsBegin;
            ps.setDisplayName();
            multiRecvBegin(pid, ps.alias, buff);
        } else if (buff[0] == kMessageTypeActive || buff[0] == kMessageType2Active) {
            // Active messages are handled in a task posted to the UI thread, while every other
            // type runs directly in this callback.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Log.d("UtilActivity", "Move message received");
                    if (ps.headway < kParticipantsActive) ps.headway = kParticipantsActive;
                    multiRecvActive(pid, buff);
                }
            });
        } else if (buff[0] == kMessageTypeDone || buff[0] == kMessageType2Done) {
            Log.d("UtilActivity", "Game over message received");
            if (ps.headway < kParticipantsDone) ps.headway = kParticipantsDone;
            multiRecvDone(pid, buff);
        } else if (buff[0] == kMessageTypeAlive) {
            Log.d("UtilActivity", "Alive message received");
            multiRecvAlive(pid, buff);
        }
    }

    /** 실제 다른사람이 나갔을때만 처리를함 */
    void showGameError() {
        // Forces EndDisconnect unless an end state is already set, then leaves the room. Room
        // creation, join and connection errors all come here.
        if (mGameState <= kGameStateActive) {
            mGameState = kGameStateEndDisconnect;
        }
        closeRoom();
    }

    // 나가기를 선택 여부에 따라서 처리
    void showWaitingRoom(Room room) {
        // Proceeds only for a live match, meaning not timed out and with a state map, and only for
        // the current room or a first room. Any other room is left at once.
        if (mGameState != kGameStateEndTimeout &&
            mParticipantsState != null &&
            (mRoomId == null || mRoomId.equals(room.getRoomId()))) {
            // show waiting room UI
            Log.d("UtilActivity", "showWaitingRoom success...");
            mRealTimeMultiplayerClient.getWaitingRoomIntent(room, Integer.MAX_VALUE)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The state and mShowRoom change only after the waiting-room intent
                        // arrives and is launched.
                        startActivityForResult(intent, RC_WAITING_ROOM);
                        mGameState = kGameStateWaitingForRoom;
                        mShowRoom = true;
                    }
                });
            // Participants are recorded right away, without waiting for the intent.
            updateRoom(room);
        } else {
            Log.d("UtilActivity", "showWaitingRoom failed!!!");
            mRealTimeMultiplayerClient.leave(mRoomConfig, room.getRoomId());
            return;
        }
    }

    /**
     * Refreshes the participant list and resolves this device's id the first time. Each new
     * participant is registered with sending enabled, and each known live participant has sending
     * turned on.
     */
    void updateRoom(Room room) {
        if (room != null) {
            mParticipants = room.getParticipants();
            if (mMyId == null) {
                mMyId = room.getParticipantId(mCurrentPlayerId);
            }
            for (Participant p : mParticipants) {
                if (!connectedParticipant(p.getParticipantId(), true)) {
                    ParticipantState ps = mParticipantsState.get(p.getParticipantId());
                    if (ps != null && ps.headway > kParticipantsDead) ps.dosend = true;
                }
            }
        }
    }

    /**
     * Returns true only when it creates a new entry, and false for no room, for self or for an
     * existing id. A late peer is sent only what it missed, with its own bitone as the target
     * mask: this device's random value during the random stage, or the seed and game id during the
     * begin stage.
     */
    boolean connectedParticipant(String pid, boolean dosend) {
        if (mRoomId == null) return false;
        else if (mMyId != null && mMyId.equals(pid)) {
            return false;
        } else if (!mParticipantsState.containsKey(pid)) {
            ParticipantState ps = new ParticipantState(pid, kParticipantsMatch);
            ps.dosend = dosend;
            mParticipantsState.put(pid, ps);
            if (mGameState == kGameStateWaitingForRandom) {
                multiSendRandom(ps.bitone, mMyRandom, alivedParticipantCount());
            } else if (mGameState == kGameStateWaitingForBegin) {
                multiSendBegin(ps.bitone, mGameSeed, mRoomId.hashCode());
                // A late peer may complete the announced count and so re-enable begin.
                if (mGameStart == false) {
                    if (mParticipantsCount <= mParticipantsState.size()) mGameStart = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Marks a live peer dead once. Before play, native code also removes the player; during and
     * after play the peer is only dropped from the counts.
     */
    void disconnectedParticipant(String pid) {
        if (mRoomId == null) return;
        else if (mMyId != null && mMyId.equals(pid)) {
            return;
        } else if (mParticipantsState.containsKey(pid)) {
            ParticipantState ps = mParticipantsState.get(pid);
            if (ps.headway > kParticipantsDead) {
                ps.headway = kParticipantsDead;
                if (mGameState < kGameStateActive) multiRemovePlayer(pid);
            }
        }
    }

    /**
     * Counts entries that are not dead; returns 0 when the map is null.
     */
    int alivedParticipantCount() {
        int count = 0;
        if (mParticipantsState != null) {
            for (String key : mParticipantsState.keySet()) {
                ParticipantState ps = mParticipantsState.get(key);
                if (ps.headway > kParticipantsDead) count++;
            }
        }
        return count;
    }
    /**
     * Counts all entries, including dead ones.
     */
    int wholeParticipantCount() {
        if (mParticipantsState != null) return mParticipantsState.size();
        else return 0;
    }
    /**
     * Progress of one remote peer: its headway level, last random value, send bit, last-activity
     * timer and whether messages may be sent to it.
     */
    class ParticipantState {
        String pid, alias;
        int headway, random, bitone, hooking, hooked;
        long timer;
        boolean dosend;
        ParticipantState(String ppid, int hway) {
            random = 0; bitone = 0; hooking = 0; hooked = 0; timer = SystemClock.uptimeMillis();
            pid = ppid; headway = hway; dosend = false;
            // pick the lowest bit not yet used by another participant
            int bi = 0, opt = 1;
            // ORs together the bits already taken and picks the lowest free one; with bits 1 and 2
            // taken the mask is 3 and the new peer gets 4. The new entry is not in the map yet, so
            // it does not see itself. If all 32 bits are taken, bitone stays 0 and sendData never
            // addresses it.
            for (String key : mParticipantsState.keySet()) {
                bi |= mParticipantsState.get(key).bitone;
            }
            for (int i=0; i<32; i++) {
                if ((bi & (opt<<i)) == 0) {
                    bitone = opt<<i;
                    break;
                }
            }
            alias = "Unknown";
            // The alias stays Unknown until the peer appears in mParticipants; random and begin
            // messages call setDisplayName again.
            setDisplayName();
        }
        void setDisplayName() {
            if (mParticipants != null) {
                for (Participant p : mParticipants) {
                    if (p.getParticipantId().equals(pid)) {
                        alias = p.getDisplayName();
                        break;
                    }
                }
            }
        }
    }

    // convert int[] to byte[]
    byte[] int2byte(int[] src) {
        // Each int becomes 4 little-endian bytes, low byte first, so 258 becomes 02 01 00 00 and
        // the output is four times the input length.
        int srcLength = src.length;
        byte[] dst = new byte[srcLength << 2];

        for (int i=0; i<srcLength; i++) {
            int x = src[i];
            int j = i << 2;
            // little endian
            dst[j++] = (byte) ((x >>> 0) & 0xff);
            dst[j++] = (byte) ((x >>> 8) & 0xff);
            dst[j++] = (byte) ((x >>> 16) & 0xff);
            dst[j++] = (byte) ((x >>> 24) & 0xff);
        }
        return dst;
    }

    // convert byte[] to int[]
    int[] byte2int(byte[] src) {
        int srcLength = src.length;
        // The length is floored to whole ints: 9 bytes give 2 ints and the last byte is ignored.
        int[] dst = new int[srcLength >>2];

        for (int i=0, j=0; j<dst.length; i+=4, j++) {
            // The top byte is not masked, because shifting it left 24 places pushes any
            // sign-extended bits out, so negative values round-trip.
            dst[j] = src[i] & 0xff | (src[i+1] & 0xff)<<8 | (src[i+2] & 0xff)<<16 | (src[i+3])<<24;    // little endian
        }
        return dst;
    }

    int[] byte2int(byte[] src, int skip) {
        int srcLength = src.length;
        // Skips the first skip bytes; a skip past the end gives an empty array through Math.max.
        int[] dst = new int[Math.max(srcLength - skip, 0) >>2];
        for (int i=skip, j=0; j<dst.length; i+=4, j++) {
            dst[j] = src[i] & 0xff | (src[i+1] & 0xff)<<8 | (src[i+2] & 0xff)<<16 | (src[i+3])<<24; // little endian
        }
        return dst;
    }

    /**
     * Send a message to all participants or few participants in the room.
     *
     * @param bitone 参加者フラッグ
     * @param array 送信データ
     */
    public void sendData(int bitone, int[] array) {
        // Nothing is sent outside a room.
        if (mRoomId == null) {
            return;
        }
        byte[] dst = int2byte(array);
        // Each live, send-enabled peer whose bitone intersects the mask gets its own copy. A mask
        // of -1 reaches all such peers, and a single peer's bitone reaches only that peer.
        for (String receiver : mParticipantsState.keySet()) {
            ParticipantState ps = mParticipantsState.get(receiver);
            if (ps.headway > kParticipantsDead && ps.dosend && (ps.bitone & bitone) != 0) {
                // Active, 2Active and Alive frames go unreliable; random, begin, done and any
                // other type go reliable.
                if (array[0] == kMessageTypeActive || array[0] == kMessageTypeAlive || array[0] == kMessageType2Active) {
                    mRealTimeMultiplayerClient.sendUnreliableMessage(dst, mRoomId, receiver);
                } else {
                    mRealTimeMultiplayerClient.sendReliableMessage(dst, mRoomId, receiver, null);
                }
            }
        }
    }

    // Returns the activity instance
    public static Object getJavaActivity() {
        return actInstance;
    }
    /**
     * Leaves the room unless the room has already disconnected this device (mGameLeave), and
     * clears the room fields when the leave completes. mGameExit is set in every case, so the
     * polling thread stops.
     */
    public void closeRoom() {
        if (mRoomId != null) {
            Log.d("UtilActivity", "closeRoom success...");

            if (mGameLeave == false) {
                mRealTimeMultiplayerClient.leave(mRoomConfig, mRoomId).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mRoomId = null;
                        mRoomConfig = null;
                        mParticipantsState = null;
                        mParticipants = null;
                    }
                });
            }
        }
        mGameExit = true;
    }

    public void clearInvite(String invitationId) {
        // Needs the multiplayer client from sign-in; the handler calls this for message 1007.
        mRealTimeMultiplayerClient.declineInvitation(invitationId);
    }

    /**
     * Forwards each invitation to native code with the inviter's name, or "..." when there is no
     * inviter; removals are forwarded by id.
     */
    private InvitationCallback mInvitationCallback = new InvitationCallback() {
        // Called when we get an invitation to play a game.
        @Override
        public void onInvitationReceived(@NonNull Invitation invitation) {
            String name = "...";
            Participant inviter = invitation.getInviter();
            if (inviter != null) {
                name = inviter.getDisplayName();
            }
            multiInvitationReceived(name, invitation.getInvitationId());
        }
        @Override
        public void onInvitationRemoved(@NonNull String invitationId) {
            multiInvitationRemoved(invitationId);
        }
    };

    /**
     * Handles room creation, joining, leaving and connection results.
     */
    private RoomUpdateCallback mRoomUpdateCallback = new RoomUpdateCallback() {
        /**
         * Called when room has been created
         *
         * @param statusCode The status code
         * @param room       The room
         */
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            // Any non-OK status ends the attempt through showGameError; on success the waiting
            // room opens.
            if (statusCode != GamesCallbackStatusCodes.OK) {
                // display error
                Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
                showGameError();
                return;
            }

            // show the waiting room UI
            showWaitingRoom(room);
        }

        /**
         * Called when the room has been joined.
         *
         * @param statusCode The status code
         * @param room       The room.
         */
        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room)  {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
                showGameError();
                return;
            }

            // show the waiting room UI
            showWaitingRoom(room);
        }

        /**
         * Called when we've left the room.
         *
         * @param statusCode The status code
         * @param roomId     The ID of the room.
         */
        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomId) {
            Log.d(TAG, "onLeftRoom, code " + statusCode);
            // Clears the room fields if closeRoom's completion has not already done so.
            if (mRoomId != null) {
                mRoomId = null;
                mParticipantsState = null;
                mParticipants = null;
                mRoomConfig = null;
            }
        }

        /**
         * Called when the room is fully connected.
         *
         * @param statusCode The status code.
         * @param room    The room.
         */
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {
            // A fully connected room only refreshes participants; play starts from the
            // waiting-room result or from a peer's random message.
            if (statusCode != GamesCallbackStatusCodes.OK) {
                Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
                showGameError();
                return;
            }
            updateRoom(room);
        }
    };

    /**
     * Handle events that come from Google Play Games regarding players that have connected and
     * disconnected from a participating room.
     */
    private RoomStatusUpdateCallback mRoomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        /**
         * Called when the room has been connected.
         *
         * @param room    The room.
         */
        @Override
        public void onConnectedToRoom(Room room) {
            // get participants and my ID:
            Log.d("UtilActivity", "onConnectedToRoom.");
            // A connection that arrives after a timeout, or after the match state was torn down,
            // is left immediately.
            if (mGameState == kGameStateEndTimeout || mParticipantsState == null) {
                mRealTimeMultiplayerClient.leave(mRoomConfig, room.getRoomId());
                return;
            }
            mRoomId = room.getRoomId();
            mParticipants = room.getParticipants();
            mMyId = room.getParticipantId(mCurrentPlayerId);


            // print out the list of participants (for debug purposes)
            Log.d("UtilActivity", "Room ID: " + mRoomId);
            Log.d("UtilActivity", "My ID " + mMyId);
            Log.d("UtilActivity", "<< CONNECTED TO ROOM>>");

            // Default alias, used if this device is not found in the participant list.
            String myAlias = "Me~!";
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(mMyId)) {
                    myAlias = p.getDisplayName();
                }
            }
            // Native code learns this device's id and name before the peers are registered by
            // updateRoom.
            multiInitPlayer(mMyId, myAlias);
            updateRoom(room);
        }

        /**
         * Called when we get disconnected from the room.
         *
         * @param room The room
         */
        @Override
        public void onDisconnectedFromRoom(Room room) {
            Log.d("onDisconnectedFromRoom", " ");
            // Room fields are cleared here, and mGameLeave tells closeRoom not to call leave
            // again. The next tick sees the null map and the end state, then stops.
            mRoomId = null;
            mRoomConfig = null;
            mParticipants = null;
            mParticipantsState = null;
            mGameLeave = true;
            // A match still in progress ends as a disconnect.
            if (mGameState <= kGameStateActive) {
                mGameState = kGameStateEndDisconnect;
            }
        }

        /**
         * Called when room is "automatching" - that is, prior to connecting.
         * @param room    A partially-initialized room.
         */
        @Override
        public void onRoomAutoMatching(Room room) {
            updateRoom(room);
        }
        /**
         * Called when we are waiting for players to connect.
         * @param room    A partially-initialized room.
         */
        @Override
        public void onRoomConnecting(Room room) {
            updateRoom(room);
        }
        /**
         * Called when peers have been invited to the room.
         *
         * @param room               A partially-initialized room.
         * @param participantIds  The IDs of the participants that were invited.
         */
        @Override
        public void onPeerInvitedToRoom(Room room, @NonNull List<String> participantIds) {
            updateRoom(room);
        }
        /**
         * Called when the peer has left the room.
         *
         * @param room               the updated room with the status of the peer.
         * @param participantIds  the IDs of the participants that left.
         */
        @Override
        public void onPeerLeft(Room room, @NonNull List<String> participantIds) {
        }
        /**
         * Called when peers are connected to the room.
         *
         * @param room    The room.
         * @param participantIds  The IDs of the participants that are connected at this point.
         */
        @Override
        public void onPeersConnected(Room room, @NonNull List<String> participantIds) {
            updateRoom(room);
        }
        /**
         * Called when participants have declined the invitation.
         *
         * @param room               A partially-initialized room.
         * @param participantIds  The list of participant IDs for those who declined the invitation.
         */
        @Override
        public void onPeerDeclined(Room room, @NonNull List<String> participantIds) {
        }
        /**
         * Called when a new peer joins the room.
         *
         * @param room               A partially-initialized room.
         * @param participantIds  the IDs for the peers that have just joined.
         */
        @Override
        public void onPeerJoined(Room room, @NonNull List<String> participantIds) {
            updateRoom(room);
        }

        /**
         * Called when we have successfully connected P2P with a peer in the room.
         *
         * @param participantId The participant ID of the peer with whom a P2P connection was established.
         */
        @Override
        public void onP2PConnected(@NonNull String participantId) {
            // Registers a new peer with sending enabled; a peer that is already known is left as
            // it is.
            connectedParticipant(participantId, true);
        }
        /**
         * Called when the P2P connection to a peer has been disconnected.
         *
         * @param participantId The participant ID of the peer with whom the P2P connection was disconnected.
         */
        @Override
        public void onP2PDisconnected(@NonNull String participantId) {
            disconnectedParticipant(participantId);
        }

        @Override
        public void onPeersDisconnected(Room room, @NonNull List<String> participantIds) {
        }
    };

//////////////////////////////////////////////////////////////////////////////////////////////////////
    static native void multiInitPlayer(String pid, String name);
    /**
     * Native methods, implemented outside Java through JNI, through which the ad, sign-in and room
     * paths above report to the game.
     */
    static native void multiRecvDone(String pid, int[] message);
    static native void multiRecvActive(String pid, int[] message);
    static native void multiRecvBegin(String pid, String palias, int[] message);
    static native void multiRecvRandom(String pid, String palias, int[] message);
    static native void multiRemovePlayer(String pid);
    static native void multiSendBegin(int bitone, int seed, int gameid);
    static native void multiSendRandom(int bitone, int random, int concount);
    static native void multiInvitationReceived(String name, String invitationId);
    static native void multiInvitationClosed();
    static native void multiInvitationStarted(String pid, String paramString);
    static native void multiInvitationRemoved(String pid);
    static native void nativeAccountName(String email);
    static native void nativeLeaveSignIn(String playerId, int key);
    static native void nativeMultiState(int gameState, int peerCount);
    static native void multiRecvAlive(String pid, int[] array);
    static native void nativeLeaveInterstitial();
    static native void nativeLeaveAdMiddle();

    public void onSignInSucceeded() {
    }
    public void inCloudSaveOrUpdate(int id, byte[] array) {
    }
    public void inCloudLoad(int id) {
    }

    public static native void nativeVideoAdReward();
    public static native void nativeVideoAdFlag(int flag);
    public static native void nativeInterstitialAdFlag(int flag);
    public static native void nativeVungleLoad();
    public static native void nativeVungleClose();
//////////////////////////////////////////////////////////////////////////////////////////////////////
}
