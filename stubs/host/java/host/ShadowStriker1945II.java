// Stand-in for the native game engine's side of Striker1945II: each native method is recorded in Engine instead of entering libcocos2dcpp.
package host;

import com.evvolia.s1945ii_gg.Striker1945II;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** nativeVideoAdFlag and nativeVideoAdReward hide UtilActivity's: they are recorded as Striker1945II.* here. */
@Implements(value = Striker1945II.class, isInAndroidSdk = false)
public class ShadowStriker1945II extends ShadowUtilActivity {
	/**
	 * Each shadow runs on the caller's thread and returns as soon as its entry is added, so
	 * nothing the engine would do follows the call. long values are written in full by
	 * String.valueOf, e.g. nativeFacebookPutAppMe(5000000000L, 3) becomes
	 * Striker1945II.nativeFacebookPutAppMe(5000000000, 3).
	 */
	@Implementation protected static void nativeFacebook(int state) { Engine.record("Striker1945II.nativeFacebook", state); }
	@Implementation protected static void nativeFacebookFetchMe(long id, String name) { Engine.record("Striker1945II.nativeFacebookFetchMe", id, name); }
	@Implementation protected static void nativeFacebookPutAppMe(long score, long point) { Engine.record("Striker1945II.nativeFacebookPutAppMe", score, point); }
	@Implementation protected static void nativeFacebookPutAppFriend(long id, String name, long score, long point, String locale) { Engine.record("Striker1945II.nativeFacebookPutAppFriend", id, name, score, point, locale); }
	@Implementation protected static void nativeFacebookFriendInfo(long id) { Engine.record("Striker1945II.nativeFacebookFriendInfo", id); }
	@Implementation protected static void nativeFacebookLockFriendIncrease() { Engine.record("Striker1945II.nativeFacebookLockFriendIncrease"); }
	@Implementation protected static void nativeFacebookLockFriendDecrease() { Engine.record("Striker1945II.nativeFacebookLockFriendDecrease"); }
	@Implementation protected static void nativeFacebookSet(long[] id, int type) { Engine.record("Striker1945II.nativeFacebookSet", id, type); }
	@Implementation protected static void nativeFacebookRequest(long[] request_id) { Engine.record("Striker1945II.nativeFacebookRequest", request_id); }
	@Implementation protected static void nativeFacebookRequestGet(boolean fail, boolean accept, long id, long request_id) { Engine.record("Striker1945II.nativeFacebookRequestGet", fail, accept, id, request_id); }
	@Implementation protected static void nativeDeviceId(String did) { Engine.record("Striker1945II.nativeDeviceId", did); }
	@Implementation protected static void nativeRootFolder(String folder) { Engine.record("Striker1945II.nativeRootFolder", folder); }
	@Implementation protected static void nativePurchase(String code) { Engine.record("Striker1945II.nativePurchase", code); }
	@Implementation protected static void nativePurchaseError(int code) { Engine.record("Striker1945II.nativePurchaseError", code); }
	@Implementation protected static void nativePurchasePrice(String code, String price) { Engine.record("Striker1945II.nativePurchasePrice", code, price); }
	@Implementation protected static void nativeCountryCode(int v) { Engine.record("Striker1945II.nativeCountryCode", v); }
	@Implementation protected static void nativeISO3166Code(String code) { Engine.record("Striker1945II.nativeISO3166Code", code); }
	@Implementation protected static void nativePermissionConfirm(boolean isEssential) { Engine.record("Striker1945II.nativePermissionConfirm", isEssential); }
	@Implementation protected static void nativePermissionRefused(boolean refuseNormal) { Engine.record("Striker1945II.nativePermissionRefused", refuseNormal); }
	@Implementation protected static void nativePermissionNext() { Engine.record("Striker1945II.nativePermissionNext"); }
	@Implementation protected static void nativeVideoAdFlag(int flag) { Engine.record("Striker1945II.nativeVideoAdFlag", flag); }
	@Implementation protected static void nativeVideoAdReward() { Engine.record("Striker1945II.nativeVideoAdReward"); }
	@Implementation protected static void nativeReceiveUTC(int v) { Engine.record("Striker1945II.nativeReceiveUTC", v); }
	@Implementation protected static void nativeNativeAdFlag(int v) { Engine.record("Striker1945II.nativeNativeAdFlag", v); }
	@Implementation protected static void nativeAgreed() { Engine.record("Striker1945II.nativeAgreed"); }
}
