// Stand-in for the native game engine's side of UtilActivity: each native method is recorded in Engine instead of entering libcocos2dcpp.
package host;

import com.evvolia.utils.UtilActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = UtilActivity.class, isInAndroidSdk = false)
public class ShadowUtilActivity extends ShadowActivity {
	/**
	 * Arrays such as an int[] message are turned into text when the call is made. A caller that
	 * later refills the same buffer therefore leaves the recorded entry as it was: {3, 7} stays
	 * UtilActivity.multiRecvDone("p1", [3, 7]).
	 */
	@Implementation protected static void multiInitPlayer(String pid, String name) { Engine.record("UtilActivity.multiInitPlayer", pid, name); }
	@Implementation protected static void multiRecvDone(String pid, int[] message) { Engine.record("UtilActivity.multiRecvDone", pid, message); }
	@Implementation protected static void multiRecvActive(String pid, int[] message) { Engine.record("UtilActivity.multiRecvActive", pid, message); }
	@Implementation protected static void multiRecvBegin(String pid, String palias, int[] message) { Engine.record("UtilActivity.multiRecvBegin", pid, palias, message); }
	@Implementation protected static void multiRecvRandom(String pid, String palias, int[] message) { Engine.record("UtilActivity.multiRecvRandom", pid, palias, message); }
	@Implementation protected static void multiRemovePlayer(String pid) { Engine.record("UtilActivity.multiRemovePlayer", pid); }
	@Implementation protected static void multiSendBegin(int bitone, int seed, int gameid) { Engine.record("UtilActivity.multiSendBegin", bitone, seed, gameid); }
	@Implementation protected static void multiSendRandom(int bitone, int random, int concount) { Engine.record("UtilActivity.multiSendRandom", bitone, random, concount); }
	@Implementation protected static void multiInvitationReceived(String name, String invitationId) { Engine.record("UtilActivity.multiInvitationReceived", name, invitationId); }
	@Implementation protected static void multiInvitationClosed() { Engine.record("UtilActivity.multiInvitationClosed"); }
	@Implementation protected static void multiInvitationStarted(String pid, String paramString) { Engine.record("UtilActivity.multiInvitationStarted", pid, paramString); }
	@Implementation protected static void multiInvitationRemoved(String pid) { Engine.record("UtilActivity.multiInvitationRemoved", pid); }
	@Implementation protected static void nativeAccountName(String email) { Engine.record("UtilActivity.nativeAccountName", email); }
	@Implementation protected static void nativeLeaveSignIn(String playerId, int key) { Engine.record("UtilActivity.nativeLeaveSignIn", playerId, key); }
	@Implementation protected static void nativeMultiState(int gameState, int peerCount) { Engine.record("UtilActivity.nativeMultiState", gameState, peerCount); }
	@Implementation protected static void multiRecvAlive(String pid, int[] array) { Engine.record("UtilActivity.multiRecvAlive", pid, array); }
	@Implementation protected static void nativeLeaveInterstitial() { Engine.record("UtilActivity.nativeLeaveInterstitial"); }
	@Implementation protected static void nativeLeaveAdMiddle() { Engine.record("UtilActivity.nativeLeaveAdMiddle"); }
	@Implementation protected static void nativeVideoAdReward() { Engine.record("UtilActivity.nativeVideoAdReward"); }
	@Implementation protected static void nativeVideoAdFlag(int flag) { Engine.record("UtilActivity.nativeVideoAdFlag", flag); }
	@Implementation protected static void nativeInterstitialAdFlag(int flag) { Engine.record("UtilActivity.nativeInterstitialAdFlag", flag); }
	@Implementation protected static void nativeVungleLoad() { Engine.record("UtilActivity.nativeVungleLoad"); }
	@Implementation protected static void nativeVungleClose() { Engine.record("UtilActivity.nativeVungleClose"); }
}
