/*
 * Hosts the game's native library and connects it to Android services: in-app billing, Facebook
 * login and social calls, rewarded video and native ads, analytics, runtime permissions and
 * consent dialogs. The static Jni* methods can be called from any thread; each packs its arguments
 * into a Message for the static handler built in onCreate, and that handler's switch does the real
 * work on the UI thread. Results go back through the static native* methods, mostly from
 * asynchronous callbacks of the billing helper, the Facebook Request API or the ad SDKs. onCreate
 * must run before any Jni* method, because it creates the handler and sets actInstance; billing
 * needs a setup pass before launchPurchaseFlow; and actStart decides whether Facebook session
 * changes are reported to native code.
 */
package com.evvolia.s1945ii_gg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.evvolia.google.IabHelper;
import com.evvolia.google.IabResult;
import com.evvolia.google.Inventory;
import com.evvolia.google.Purchase;
import com.evvolia.util.BillLog;
import com.evvolia.utils.UtilActivity;
import com.vungle.mediation.VungleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.banner_2;

/**
 * Single game activity. It also receives the rewarded-video callbacks itself, because
 * videoAdCreate registers this object as the listener.
 */
public class Striker1945II extends UtilActivity implements RewardedVideoAdListener {
	
	/**
	 * Message codes for the handler's switch. Each Jni* method posts exactly one of these, and
	 * each value must stay distinct so that the switch can tell the requests apart.
	 */
	static final int HANDLER_FACEBOOK_FRIENDSINFO = 459;
	static final int HANDLER_FACEBOOK_FRIENDSRANK = 458;
	static final int HANDLER_FACEBOOK_INVITE = 454;
	static final int HANDLER_FACEBOOK_LOGIN = 451;
	static final int HANDLER_FACEBOOK_LOGOUT = 452;
	static final int HANDLER_FACEBOOK_REQUESTDELETE = 461;
	static final int HANDLER_FACEBOOK_REQUESTGET = 460;
	static final int HANDLER_FACEBOOK_RESPONSE = 455;
	static final int HANDLER_FACEBOOK_SHARING = 453;
	static final int HANDLER_FACEBOOK_SUBMITSCORE = 457;
	static final int HANDLER_HIDE_LOADING = 2;
	static final int HANDLER_JNI_ACT_MARKET_APP = 102;
	static final int HANDLER_JNI_ACT_EVVOLIA = 101;
	static final int HANDLER_JNI_AGREE_INFO = 902;
	static final int HANDLER_JNI_GET_ISO3166 = 901;
	static final int HANDLER_JNI_GET_UTC = 911;
	static final int HANDLER_JNI_PURCHASE = 991;
	static final int HANDLER_JNI_PURCHASE_AGAIN = 993;
	static final int HANDLER_JNI_PURCHASE_INIT = 992;
	static final int HANDLER_JNI_START = 11;
	static final int HANDLER_JNI_TOAST = 801;
	static final int HANDLER_KEEP_SCREEN_ON = 921;
	static final int HANDLER_NATIVE_AD_LOAD = 503;
	static final int HANDLER_OPEN_APP_URL = 402;
	static final int HANDLER_OPEN_MARKET = 302;
	static final int HANDLER_OPEN_REVIEW = 304;
	static final int HANDLER_OPEN_SHARE = 303;
	static final int HANDLER_OPEN_URL = 301;
	static final int HANDLER_SHOW_LOADING = 1;
	static final int HANDLER_STOP_SCREEN_ON = 922;
	static final int HANDLER_TOUCH_BANNER = 401;
	static final int HANDLER_VIDEO_LOAD = 502;
	static final int HANDLER_VIDEO_PLAY = 501;
	
	/**
	 * Created in onCreate and shared by every static Jni* method. A Jni* call made before onCreate
	 * has run would find it null.
	 */
	static Handler handler;
	/**
	 * Set in onCreate and used by the static methods and the anonymous callbacks that need a
	 * Context or Activity. Stays null until the activity has been created.
	 */
	public static Activity actInstance = null;
	
	static {
		// Loaded in the static initializer so that the library is bound before any native method
		// of this class can be called.
		System.loadLibrary("cocos2dcpp");
	}
	
	///////////////////////////////////////////////
	// 인앱결제 
	public IabHelper mHelper = null;
	public final String GAMEID = "1168";
	/**
	 * The four arrays are parallel and indexed together: entry i of GOOGLE_CHARGE_CODE is the SKU,
	 * RUBY_PRICE its gross price, TAX_PRICE the tax part of that price, and RUBY_QUANTITY the
	 * amount granted. All four hold 13 entries, and adding a SKU means extending every one of them
	 * at the same index.
	 */
	public final String[] GOOGLE_CHARGE_CODE = {"s22r", "s55r", "s110r", "s550r", "s990r", "s156rr", "s147rr", "s120rr", "s140rr", "s200rr", "s240rr", "s80rr", "s90rr"};
	public final int[] RUBY_PRICE = {2200,5500,11000,55000,99000,17160,16170,13200,15400,22000,26400,8800,9900};
	public final int[] TAX_PRICE = {200,500,1000,5000,9000,1560,1470,1200,1400,2000,2400,800,900};
	public final int[] RUBY_QUANTITY = {200,550,1200,6500,13500,2600,2100,2000,2000,4000,4000,1000,1000 };
	/**
	 * Becomes true once IabHelper setup succeeds. The purchase message uses it to skip a second
	 * setup, and onActivityResult forwards results to the helper only while it is set.
	 */
	boolean mPurchaseLogin = false;
	/**
	 * Selects what mGotInventoryListener does with a query result: true means report prices (set
	 * just before the init query), false means consume a pending purchase. The listener clears it
	 * again after reporting prices.
	 */
	boolean mPurchasePrice = false;
	
	private boolean actStart = false; // 액티비티가 초기화 되었는지 알아둔다
	private final boolean SAMSUNG_SPEC = true;
	private final boolean NAVER_SPEC = false;
	
	// GOOGLE 결제설정
	static final int RC_REQUEST = 10003;
	
	
	// 구매 정보를 조회하는 콜백
	IabHelper.QueryInventoryFinishedListener	mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Handles both kinds of inventory query. On failure it forwards the billing response code
		// to native code; on success it either consumes leftover purchases or reports localized
		// prices, depending on mPurchasePrice.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if ( result.isFailure() ) {
				mPurchasePrice = false;			
				Striker1945II.nativePurchaseError( result.getResponse() );				
			} else {
				if ( mPurchasePrice == false ) {
					// 미 소비상태 아이템을 소비한다
					for ( int i=0; i<GOOGLE_CHARGE_CODE.length; i++ ) {
						// Scans the SKUs in array order and consumes the first one that is still
						// owned. The consume callback then credits it through nativePurchase, so
						// each query drains at most one pending item.
						if ( inventory.hasPurchase(GOOGLE_CHARGE_CODE[i]) ) {
							mHelper.consumeAsync(inventory.getPurchase(GOOGLE_CHARGE_CODE[i]), mConsumeFinishedListener);
							// Returning here keeps nativePurchaseError(0) from firing when a
							// consume has been started. That error code is sent only when no owned
							// SKU was found.
							return;
						}
					}
					// 미 소비상태 아이템이 없으면 그냥 종료
					Striker1945II.nativePurchaseError( 0 );
				} else {
					// 아이템 구매 가격을 등록한다
					mPurchasePrice = false;
					// Expects sku details for every entry of GOOGLE_CHARGE_CODE, which the init
					// query asks for by passing the whole list.
					for ( int i=0; i<GOOGLE_CHARGE_CODE.length; i++ ) {						
		                String UnitPrice = inventory.getSkuDetails(GOOGLE_CHARGE_CODE[i]).getPrice();				
		                // '\\' 로 시작하는 가격은 ￦ 기호로 바꾼다
	    		        if ( UnitPrice.charAt(0) == '\\' ) {
	    		        	UnitPrice = UnitPrice.replace("\\", "\uFFE6");
	    		        }
	    		        Striker1945II.nativePurchasePrice( GOOGLE_CHARGE_CODE[i], UnitPrice );	
	    		        
					}
				}				
			}
		}
	};
			
	// 지불 처리하였으면 알려주는 콜백 
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed purchase reports the helper's response code. A successful one is only consumed
		// here, and the item is granted later in mConsumeFinishedListener.
		public void onIabPurchaseFinished(IabResult result, final Purchase info) {
			if ( result.isFailure() ) {
				Striker1945II.nativePurchaseError( result.getResponse() );
			} else {
				// 잠시 기다린 후 UI 스레드에서 소비 처리한다
				new Thread(new Runnable(){					
					@Override
					public void run() {
						try {
							// The wait runs on a worker thread, so the UI is not blocked. An
							// interrupt only cuts the wait short, and the consume call still runs
							// afterwards.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mHelper.consumeAsync(info, mConsumeFinishedListener);										
								
							}
						});
					}					
				} ).start();
			}
		}		
	};

	// 소비 처리후 부여해주는 콜백
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On a successful consume, the SKU goes to native code first. The matching array index is
		// then used for the billing log and the analytics hit; a failed consume reports the
		// response code instead.
		public void onConsumeFinished(Purchase purchase, IabResult result) {			
			if ( result.isSuccess() ) {
				Striker1945II.nativePurchase( purchase.getSku() );				
							
				
				for ( int i=0; i<GOOGLE_CHARGE_CODE.length; i++ ) {
					if ( purchase.getSku().equals(GOOGLE_CHARGE_CODE[i]) ) {
						// The user id for the billing log is chosen in order: the phone line
						// number, then getAccountName(), then "0". An exception from
						// getAccountName leaves the value null, so it falls through to "0".
						TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						String deviceId = mgr.getLine1Number();
												
						if (deviceId == null) {
							try {
								deviceId = getAccountName();
							} catch (Exception e) {
								
							}
							if (deviceId == null) {
								deviceId = "0";
							}
						
						}
						// Sends the gross price from RUBY_PRICE for the matched index.
						BillLog.sendLog(actInstance, deviceId, GAMEID, GOOGLE_CHARGE_CODE[i], RUBY_PRICE[i], 5, false );
						
						// The item price is net of tax. For index 0, for example, 2200 - 200 =
						// 2000 is recorded per unit, with quantity 200.
						final Product product = new Product()
	                            .setId(purchase.getOrderId())
	                            .setName("Ruby " + RUBY_QUANTITY[i]).setCategory("Shop").setBrand("Google")
	                            .setVariant(GOOGLE_CHARGE_CODE[i])
	                            .setPrice(RUBY_PRICE[i]-TAX_PRICE[i]).setQuantity(RUBY_QUANTITY[i]);

	                    // Revenue is the gross RUBY_PRICE and tax is TAX_PRICE, so for index 0 the
	                    // transaction records 2200 revenue including 200 tax.
	                    final ProductAction productAction = new ProductAction("purchase")
	                            .setTransactionId(purchase.getOrderId()).setTransactionAffiliation("In-app Store")
	                            .setTransactionRevenue(RUBY_PRICE[i]) // Total transaction value (incl. tax and shipping)
	                            .setTransactionTax(TAX_PRICE[i]).setTransactionShipping(0);

						final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
							.addProduct( product )
							.setProductAction( productAction );
	                    
	                    final Tracker tracker = getTracker();
	                    tracker.setScreenName("transaction");

	                    // Sets the currency on the tracker before the hit is sent, so the amounts
	                    // above are reported in won.
	                    tracker.set("&cu", "KRW");

	                    tracker.send(builder.build());
						// Stops after the first SKU match, so each consumed purchase produces only
						// one log entry and one analytics hit.
						return;
					}
				}
				
			} else {
				Striker1945II.nativePurchaseError( result.getResponse() );
			}			
		}		
	};
	
	void HideLoading() {
		CDialog.hideLoading();
	}
	
	void ShowLoading() {
		CDialog.showLoading(this);	
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Gives the billing helper the first chance at the result, but only once setup has
		 // succeeded. If the helper does not handle it, or throws, the activity's default handling
		 // runs. The Facebook helper receives every result either way, since login and dialogs
		 // also come back through this method.
		 boolean ret = false;
		 try {
			   if ( mHelper != null )
				   if ( mPurchaseLogin )
					   ret = mHelper.handleActivityResult(requestCode, resultCode, data);			 
		 } catch ( Exception e ) {
			 
		 }
		 if ( ret == false )	      
			 super.onActivityResult(requestCode, resultCode, data);			 
		 uiHelper.onActivityResult(requestCode, resultCode, data);
	 }

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {	
		 
		 banner_2.showBanner(this);
		 
	      // 액티비티가 생성될 때 최초로 호출된다.(onCreate)
		 super.onCreate(savedInstanceState);
	     // Assigned right after super.onCreate and before the handler exists, so the handler's
	     // cases and the static helpers can rely on it.
	     actInstance = this;
	     
	 	 // Created on the UI thread inside onCreate, so every message is processed on the UI
	 	 // thread whatever thread posted it.
	 	 handler = new Handler() {
	     	public void handleMessage(android.os.Message msg) {
	     		switch ( msg.what ) {
             	case HANDLER_SHOW_LOADING:
             		ShowLoading();
             		break;
             	case HANDLER_HIDE_LOADING:
             		HideLoading();
             		break;
	     		case HANDLER_JNI_START:
	     			runActStart();	     			
	     			break;
	     		case HANDLER_JNI_TOAST:
	     			toastMessage((String) msg.obj);
	     			break;
	     		case HANDLER_JNI_GET_ISO3166 :
	     			
	 	        	// Marks the activity as started here as well as in runActStart, so later
	 	        	// Facebook session changes are passed on to native code.
	 	        	actStart = true;
	     			getISO3166Code();	     			
	     			break;
	     		case HANDLER_JNI_AGREE_INFO:
	     			agreeInfo();
	     			break;
	     		case HANDLER_JNI_GET_UTC:
		     		// Runs the task built from the given string on its own thread rather than on
		     		// the UI thread.
		     		new Thread(new SntpClient((String) msg.obj)).start();
	     			break;
	     		case HANDLER_KEEP_SCREEN_ON:
	     			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	     			break;
	     		case HANDLER_STOP_SCREEN_ON:
	     			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	     			break;
	     		case HANDLER_JNI_PURCHASE:
	     			try {
	     			String purchaseCode = (String)msg.obj;
	     			Log.d("1945",purchaseCode );
	     			// Setup runs only when there is no helper yet or the previous setup did not
	     			// succeed. A later purchase message then goes straight to launchPurchaseFlow
	     			// in the else branch.
	     			if ( mHelper == null || mPurchaseLogin == false ) {
	     				if ( mHelper == null )
	     					mHelper = new IabHelper(actInstance , GAMEID, "0"); 
	     				
	     				mHelper.enableDebugLogging(false); // 개발용
	     				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	     					public void onIabSetupFinished(IabResult result) {
	     						if ( result.isSuccess() ) {
	     							mPurchaseLogin = true;
	     							// The result of the purchase flow comes back through
	     							// onActivityResult with request code RC_REQUEST, and from
	     							// there to mPurchaseFinishedListener.
	     							mHelper.launchPurchaseFlow(actInstance, purchaseCode, RC_REQUEST,
											   mPurchaseFinishedListener);
	     						} else {
	     							// Setup failure, and any exception thrown while starting, is
	     							// reported to native code as error code 1.
	     							Striker1945II.nativePurchaseError( 1 );	     		
	     			     			
	     						}
	     					}     				
	     				});
	     			} else {
						mHelper.launchPurchaseFlow(actInstance, purchaseCode, RC_REQUEST,
								   mPurchaseFinishedListener);
	     			}
	     			} catch ( Exception e ) {
	     				Striker1945II.nativePurchaseError( 1 );	     				
	     			}

	     			break;
     			// Always builds a fresh helper, then queries inventory with sku details for every
     			// SKU, so the prices can be reported to native code.
     			case HANDLER_JNI_PURCHASE_INIT:
     	     			Log.d("1945-2","Init" );
	     			try {		     			
	     				mHelper = new IabHelper(actInstance , GAMEID, "0"); 
	     				
	     				mHelper.enableDebugLogging(false); // 개발용
	     				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	     					public void onIabSetupFinished(IabResult result) {
	     						
	     						Log.d("1945-2", "Init2" );
	     						if ( result.isSuccess() ) {
	     							mPurchaseLogin = true;	     							
	     						   	Log.d("1945-2", "Init3" );
	    							
	    							ArrayList<String> additionalSkuList = new ArrayList<String>();	    							
	    							for ( int i=0; i<GOOGLE_CHARGE_CODE.length; i++ ) {
	    								additionalSkuList.add(GOOGLE_CHARGE_CODE[i]);
	    								Log.d("1945",GOOGLE_CHARGE_CODE[i] );
	    								
	    							}
	    							// Set before the query starts, so mGotInventoryListener takes
	    							// the price-reporting branch for this result.
	    							mPurchasePrice = true;
	    							
	     							mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener ); 
	     						}
	     					}     				
	     				});
	     			} catch ( Exception e ) {
	     				 	     				
	     			}

	     			break;
	     		case HANDLER_JNI_PURCHASE_AGAIN:
	     			try {
	     				// Queries without sku details while mPurchasePrice is false, so the
	     				// listener consumes and credits one leftover purchase. Nothing is sent
	     				// when the helper is missing or setup has not succeeded.
	     				if ( mHelper != null && mPurchaseLogin )
	     					mHelper.queryInventoryAsync( mGotInventoryListener );
	     			} catch ( Exception e ) {
	     				Striker1945II.nativePurchaseError( 1 );
	     			}
	     			break;
	     		case HANDLER_JNI_ACT_EVVOLIA:
	     			Intent it = null;
	     			try {
	     			// Opens the developer page in the Play Store app when that package is
	     			// installed. Otherwise, including when the lookup throws
	     			// NameNotFoundException, it falls back to a plain view intent for the same
	     			// address.
	     			if ( actInstance.getPackageManager().getApplicationInfo( "com.android.vending", 0 ).packageName.equals("com.android.vending") ) {	
	     				it = actInstance.getPackageManager().getLaunchIntentForPackage("com.android.vending");	      		 
	     				it.setAction(Intent.ACTION_VIEW);
	     				it.addCategory(Intent.CATEGORY_BROWSABLE);
	     				it.setData( Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000") );
	    		 
	     			} else {
	     				it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));      		
	     			}
	     			} catch ( PackageManager.NameNotFoundException e ) {
	     				it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));      		
	     			}
	    		 
	      			actInstance.startActivity(it);
			        break;
	     		case HANDLER_JNI_ACT_MARKET_APP:  			
			        actInstance.startActivity( callShop.shopProductGoogle( (String) msg.obj ) );
		   		 	break;
		   		 	
	     		// Market and review share one case: both open this app's own store page by its
	     		// package name.
	     		case HANDLER_OPEN_MARKET:
	     		case HANDLER_OPEN_REVIEW:    		 
		   		    Intent i = new Intent(Intent.ACTION_VIEW);
	      		 	i.setData(Uri.parse("market://details?id=" + "com.evvolia.s1945ii_gg"));
	      		 	actInstance.startActivity(i);
	    		 	break;
	     		case HANDLER_OPEN_SHARE:	     			
				    try {
				    	// Offers a plain-text share through the system chooser, with the app name
				    	// as subject and the app's store link as body. Any exception, such as
				    	// having no activity to handle it, is swallowed.
				    	Intent it2 = new Intent(android.content.Intent.ACTION_SEND);  
				    	it2.setType("text/plain");  
	  
				    	it2.putExtra(Intent.EXTRA_SUBJECT,actInstance.getString(R.string.app_name));  
				    	it2.putExtra(Intent.EXTRA_TEXT, "\n\n" + "https://play.google.com/store/apps/details?id="+ actInstance.getPackageName() +"\n");  	  
		    		  
		    		  
				    	startActivity(Intent.createChooser(it2, "Share via"));  
				    } catch ( Exception e ) {
				    	
				    }
				    break;	     		
	     		case HANDLER_OPEN_URL:
		   		    Intent i2 = new Intent(Intent.ACTION_VIEW);
	      		 	i2.setData(Uri.parse((String) msg.obj));
	      		 	actInstance.startActivity(i2);
	    		 	break;
	     		case HANDLER_OPEN_APP_URL:
	     			runOpenAppUrl((String) msg.obj);
	    		 	break;
	     		case HANDLER_TOUCH_BANNER:
	     			runMainBanner(msg.arg1);
	    		 	break;
         		case HANDLER_FACEBOOK_LOGIN:
         			doFacebookLogin();
         			break;
         		case HANDLER_FACEBOOK_LOGOUT:
         			doFacebookLogout();
         			break;
         		case HANDLER_FACEBOOK_SHARING: {
         			// JniFacebookSharing puts the caption at index 0 and the description at index
         			// 1 of this list.
         			ArrayList<String> t = (ArrayList<String>) msg.obj;
         			doFacebookSharing(t.get(0),t.get(1),msg.arg1);
         			break;
         		}
         		case HANDLER_FACEBOOK_INVITE:
         			doFacebookInvite();
         			break;
         		case HANDLER_FACEBOOK_RESPONSE:
         			doFacebookResponse((ArrayList<Long>) msg.obj);
         			break;
         		case HANDLER_FACEBOOK_SUBMITSCORE:
         			doFacebookSubmitScore(msg.arg1, msg.arg2);
         			break;
         		case HANDLER_FACEBOOK_FRIENDSRANK:
         			doFacebookFriendsRank();
         			break;
         		case HANDLER_FACEBOOK_FRIENDSINFO:
         			doFacebookFriendsInfo((Long) msg.obj );
         			break;
         		case HANDLER_FACEBOOK_REQUESTGET:
         			doFacebookRequestGet((ArrayList<Long>) msg.obj);
         			break;
         		case HANDLER_FACEBOOK_REQUESTDELETE:
         			doFacebookRequestDelete((ArrayList<Long>) msg.obj);
         			break;
         		case HANDLER_VIDEO_PLAY:
         			videoAdShow();
         			break;
         		case HANDLER_VIDEO_LOAD:
         			videoAdLoad();
         			break;
         		case HANDLER_NATIVE_AD_LOAD:
         			nativeAdLoad();
         			break;
         		
	     		}
	     	};	     	
	     };	 
	        
		 // Lets the hardware volume keys control the music stream while this activity is in front.
		 setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 
		 // Listens for phone state broadcasts. A registration failure is swallowed, so the
		 // activity still starts.
		 callReceiver = new IncomingCallReceiver();
		 callFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			try {
				registerReceiver(callReceiver, callFilter);
				
			} catch ( Exception e ) {
				
			}
			 // Must be built before any lifecycle forwarding below, because onResume, onPause,
			 // onDestroy, onSaveInstanceState and onActivityResult all call into uiHelper.
			 uiHelper = new UiLifecycleHelper(this, sessionCallback);
		     uiHelper.onCreate(savedInstanceState);	 
		     // Runs last in onCreate, so mVideoAd is ready before onResume or any video message
		     // touches it.
		     videoAdCreate();
	 }
	 
	 @Override
	 public void onDestroy() {
	      // 액티비티가 완전히 종료될 때 호출된다.(onDestroy)

		  super.onDestroy();
		     // Forwards destruction to the Facebook helper and the video ad, then unregisters the
		     // call receiver. An unregister failure is swallowed.
		     uiHelper.onDestroy();
		     if ( mVideoAd != null )
		    	 mVideoAd.destroy(this);
		     try {
		    	unregisterReceiver(callReceiver);
		     } catch ( Exception e ) {
		    	 
		     }
		     
	 }
	 
	 @Override
	 public void onPause() {
		 super.onPause();
		 uiHelper.onPause();
		 // The rewarded ad is paused and resumed together with the activity, and only once
		 // videoAdCreate has set it.
		 if ( mVideoAd != null )
			 mVideoAd.pause(this);
	 }
	@Override
	public void onResume() {		
		super.onResume();
		uiHelper.onResume();
		if ( mVideoAd != null )
			mVideoAd.resume(this);
	}

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	     uiHelper.onSaveInstanceState(outState);
	 }	
		
	 /**
	  * Hold the last score and point passed to doFacebookSubmitScore while an extra permission is
	  * requested, so scoreCallback can submit them again afterwards.
	  */
	 private long submitPoint, submitScore;
	 
	 /**
	  * Asks for up to 100 friends together with each friend's first score. The parsing and the
	  * paging through later pages happen in doFacebookFriendsRankSmall.
	  */
	 void doFacebookFriendsRank() {
		 Bundle bundle = new Bundle();
		 bundle.putString("fields", "friends.limit(100){scores{score},id,name,locale}");		 
		 Request request = new Request(Session.getActiveSession(), "/" + meId, bundle, HttpMethod.GET, new Request.Callback() {		
			
			@Override
			public void onCompleted(Response response) {
				GraphObject gobj = response.getGraphObject();
				FacebookRequestError error = response.getError();
						    
				if ( gobj != null && error == null ) {
					doFacebookFriendsRankSmall(gobj, 100);					
				} 
				nativeFacebookLockFriendDecrease();
			}
		});		 
		 // The native friend lock is raised once for each request before it is sent and lowered
		 // once in its callback, whatever the outcome, so native code can tell when every page has
		 // arrived.
		 nativeFacebookLockFriendIncrease();
		 request.executeAsync();
	}
	

	
	 /**
	  * Parses one page of friends, hands each friend to native code, and requests the next page
	  * when this one was full. Paging stops when no session is open.
	  */
	 void doFacebookFriendsRankSmall(GraphObject gobj, final int count) {		
		 Session session = Session.getActiveSession();
		 if ( session == null || session.isOpened() == false ) return;
		 
		 try {
			 JSONObject rootDic = gobj.getInnerJSONObject();
			 // The first page nests the friend list under "friends", while later pages return the
			 // list at the top level, so both shapes are handled here.
			 JSONObject friendsDic = rootDic.has("friends") ? rootDic.getJSONObject("friends") : rootDic;
			 JSONArray jsonarr  = friendsDic.getJSONArray("data");			 
			 if (jsonarr != null) {
				 for(int i = 0, len=jsonarr.length() ; i < len ; i++) {				 	
					 JSONObject jsonobj  = jsonarr.getJSONObject(i);
					 JSONObject scoresdic = null;
					 JSONArray scoresarr = null;
					 long score = 0; 
					 
					 // A friend with no scores, or an unreadable one, keeps score 0 and is still
					 // passed on.
					 try {
						 scoresdic = jsonobj.getJSONObject( "scores" );
						 if ( scoresdic != null ) {
							 scoresarr = scoresdic.getJSONArray( "data" );
							 if ( scoresarr != null && scoresarr.length() > 0 ) {
								 JSONObject scoreobj = scoresarr.getJSONObject(0);
								 score = scoreobj.getLong("score");
							 }
						 }
					 } catch ( JSONException e ) {
						 
					 }
					 
					 try { 
						 long id = Long.parseLong( jsonobj.getString("id") );
					 	 String name = jsonobj.getString("name");
						 // A friend with no locale is sent with the marker "no_??".
						 String locale = jsonobj.optString("locale", null);
						 if ( locale == null ) locale = "no_??";
	
						 // The stored score packs two values. For a stored 1230057, score is
						 // 1230057/10000*25 = 3075 and point is 57*2 = 114, which reverses the
						 // encoding in doFacebookSubmitScore.
						 nativeFacebookPutAppFriend(  
							id, 
							name,
							score/10000*25, score%10000*2, 
							locale);
					 
						 
					 } catch ( JSONException e ) {
					 
					 }
				 }	 
			 }
			 
			 // A missing "paging" or "next" key throws JSONException, which ends paging for this
			 // chain.
			 JSONObject pagingdic  = friendsDic.getJSONObject("paging");
			 if (pagingdic != null) {
				 String nextStr = pagingdic.getString("next");
				 
				 // A page shorter than the requested size is treated as the last page, even when a
				 // next link exists.
				 if ( nextStr != null && jsonarr.length() == count ) {
					 // 다음 페이지 URL 에서 앞부분 31자를 잘라 경로만 남긴다
					 String real = nextStr.substring(31);
					 final Request request = new Request(Session.getActiveSession(), real, null, HttpMethod.GET, new Request.Callback() {
							
						@Override
						public void onCompleted(Response response) {
							GraphObject gobj = response.getGraphObject();
							FacebookRequestError error = response.getError();
									    
							if ( gobj != null && error == null ) {
								doFacebookFriendsRankSmall(gobj, count);
							} 
							nativeFacebookLockFriendDecrease();
						}
					});		
							
					// The next page's lock increment happens inside the current callback, before
					// that callback's decrement runs, so the count stays above zero until the last
					// page is done.
					nativeFacebookLockFriendIncrease();
					request.executeAsync();					
					
				 } 
			 }
			
		 } catch ( JSONException e ) {
			 
		 }
	 }
	 
	 /**
	  * Fetches one user's name and locale, stores them with score and point 0, and then tells
	  * native code that this id's info is ready. Errors are dropped without any native call.
	  */
	 void doFacebookFriendsInfo(final long friend_id ) {
		 
		 final Request request = new Request(Session.getActiveSession(), "/" + friend_id, null, HttpMethod.GET, new Request.Callback(){
		      public void onCompleted(Response response) {
		    	GraphObject gobj = response.getGraphObject();
				FacebookRequestError error = response.getError();
				if ( gobj != null && error == null ) {
					String name = (String) gobj.getProperty("name");
					String locale = (String) gobj.getProperty("locale");
					
					if ( locale == null ) locale = "no_??";
					   
					
					nativeFacebookPutAppFriend( friend_id,
							name,
							0, 0,
							locale);
					nativeFacebookFriendInfo( friend_id  );

				}
		      }
		    });		 
		 request.executeAsync();		
		 
	 }
	 
	 /**
	  * Shows the feed dialog only when a session is open. Native code learns of success only when
	  * the dialog returns a post id.
	  */
	 void doFacebookSharing(String caption, String description, int imageIndex) {
		 Session session = Session.getActiveSession();
		 if ( session == null || session.isOpened() == false )
			 return;
		 
		 Bundle params = new Bundle();
		 params.putString("name", getString(R.string.app_name));
		 params.putString("caption", caption);
		 params.putString("description", description);
		 params.putString("link", "https://www.facebook.com/games/example/?fbs=106");
		 // The image index is zero-padded to three digits, so 7 becomes "img007".
		 params.putString("picture", "http://203.0.113.10/images/img" + String.format("%03d", imageIndex) + ".jpg");
		 
		 new WebDialog.FeedDialogBuilder( actInstance, Session.getActiveSession(), params)
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values,
						FacebookException error) {
					// A completed dialog without a post id, a cancellation and any other error are
					// all reported as a share error.
					if (error == null) {
						if ( values.getString("post_id") != null ) {
							nativeFacebook( FACEBOOK_SHARE );
						} else {
							nativeFacebook( FACEBOOK_SHARE_ERROR );
						}
					} else if (error instanceof FacebookOperationCanceledException) {
						nativeFacebook( FACEBOOK_SHARE_ERROR );
					} else {
						nativeFacebook( FACEBOOK_SHARE_ERROR );
					}
				}
			}).build().show();
	 }
	 
	 /**
	  * Needs meId from doFacebookFetchMe. Without the user_friends permission it first asks for it
	  * and parks the values in submitScore and submitPoint, and scoreCallback calls back in here
	  * once the request ends without an error.
	  */
	 void doFacebookSubmitScore(final long score, final long point) {
		 if ( meId == 0 ) return;
		 
		 final Session session = Session.getActiveSession();
		 if ( !session.getPermissions().contains("user_friends") ) {
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this,"user_friends").setCallback(scoreCallback);
			submitScore = score;
			submitPoint = point;
			Session.getActiveSession().requestNewPublishPermissions(request);			
		 } else {	 
			// Reads the stored score first, so that each part is submitted only when it improves
			// on what is already saved.
			final Request request = new Request(session, "/" + meId + "/scores", null, HttpMethod.GET, new Request.Callback() {				
				@Override
				public void onCompleted(Response response) {
					GraphObject gobj = response.getGraphObject();
					FacebookRequestError error = response.getError();
					long sc = score;
					long st = point;
					
					if ( gobj != null && error == null ) {
						JSONArray arr = (JSONArray) gobj.getProperty("data");
						if ( arr.length() > 0 ) {
							try {
								JSONObject obj = (JSONObject)arr.get(0);
								long curScore = obj.getLong("score");
								// Decodes the stored value with the same split as the friends
								// list, then keeps the larger value of each part.
								sc = curScore/10000*25;
								st = curScore%10000*2;
								
								int ok = 0;
								if ( sc < score ) sc = score;
								else ok++;
								
								if ( st < point ) st = point;
								else ok++;
															
								// ok reaches 2 only when both stored parts are at least as large
								// as the new ones. Nothing is posted then, and the stored values
								// are just cached locally.
								if ( ok >= 2 ) {
									// 현재 데이터가 아직 새로운 값이면 로컬에 캐쉬한다
									nativeFacebookPutAppMe( sc, st );
									return;
								}
	
							} catch (JSONException e) {}
						}
					} else {
						// When the read fails, nothing is posted.
						return;
					}

	
					// Point is capped at 19999 so that st/2 stays at most 9999 and cannot carry
					// into the score digits. For score 3075 and point 114: 3075/25*10000 =
					// 1230000, 114/2 = 57, and 1230000 + 57 = 1230057 is posted. Scores that are
					// not multiples of 25 and odd points lose their remainder.
					if ( st > 19999 ) st = 19999;
					if ( sc > 10000000 ) sc = 10000000;
					sc = sc/25*10000;
					st = st/2;					
					final long postScore = sc+st;
					final int postPoint = (int) (st);

					Bundle bundle = new Bundle();
					bundle.putLong("score", postScore);	
					Request request = new Request(Session.getActiveSession(), "/" + meId + "/scores", bundle, HttpMethod.POST, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							// Caches the posted value decoded the same way as the friends list:
							// 1230057 gives 3075, and postPoint 57 gives 114.
							if ( error == null ) {
								// 점수 제출했으면 로컬에도 캐쉬한다
								nativeFacebookPutAppMe( postScore/10000*25, postPoint%10000*2 );
							}
						}
					});

					request.executeAsync();
				}
			});		
			 
			request.executeAsync();	
		 }
	 }
	 
	 /**
	  * Deletes each request id with its own single-request batch. Zero ids are skipped here as
	  * well as by the Jni caller, and the results are not reported.
	  */
	 void doFacebookRequestDelete( ArrayList<Long> list ) {
		final int size = list.size();		 
		
		for ( int i=0; i<size; i++ ) {		
			if ( list.get(i) == 0 ) continue;
			 
			Request request = new Request(Session.getActiveSession(), "/" + list.get(i) , null, HttpMethod.DELETE, new Request.Callback(){
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
				}
			});
			Request.executeBatchAsync( request );
		}
	}
	
	/**
	 * Reads each request separately and reports it to native code together with its request id. A
	 * Graph error, or a reply missing the expected fields, is reported as a failure with sender 0.
	 */
	void doFacebookRequestGet( ArrayList<Long> list ) {
		final int size = list.size();
		
		for ( int i=0; i<size; i++ ) {			 
			final long request_id = list.get(i);
			
			if ( request_id == 0 ) continue;
			
			Request request = new Request(Session.getActiveSession(), "/" + list.get(i) , null, HttpMethod.GET, new Request.Callback(){
				public void onCompleted(Response response) {
				      GraphObject gobj = response.getGraphObject();
				      FacebookRequestError error = response.getError();	  
					      
					
					if ( error != null ) {
						nativeFacebookRequestGet(true, false, 0, request_id );
					} else 
					if ( gobj != null ) {
						try {
							String message = (String)gobj.getProperty("message");
							JSONObject dic = (JSONObject) gobj.getProperty("from");
							String id = dic.getString("id");
							// Only a message equal to "invite" counts as accepted; any other
							// message is passed on with accept false.
							boolean accept = message.equals("invite");
							
							nativeFacebookRequestGet(false, accept, Long.parseLong(id,10), request_id );
						} catch ( JSONException e ) {
							nativeFacebookRequestGet(true, false, 0, request_id );
						}
					} 
				}
			});
			Request.executeBatchAsync( request );
		}
	}
	
	/**
	 * Joins the ids into one comma-separated "to" value, for example 11, 22, 33 becoming
	 * "11,22,33". JniFacebookResponse only posts a non-empty list, so list.get(0) exists. The
	 * dialog's outcome is not reported.
	 */
	void doFacebookResponse( ArrayList<Long> list ) {
		String send_to = "";
		int size = list.size();
		send_to = Long.toString((list.get(0)));
		for ( int i=1; i<size; i++ ) {
			send_to += "," + list.get(i);
		}
		
	    Bundle params = new Bundle();
	    params.putString("to", send_to);	    	 	     
	 	new WebDialog.RequestsDialogBuilder( actInstance, Session.getActiveSession(), params)
	     	.setTitle(getString(R.string.app_name))
	     	.setMessage("response")
	     	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values,
						FacebookException error) {
					if (error != null) {
						if (error instanceof FacebookOperationCanceledException) {
						} else {
						}
					} 				
				}
			}).build().show();	 
	 	
	}
	
	/**
	 * Opens the request dialog restricted to friends who do not use the app. Does nothing when no
	 * session is open.
	 */
	void doFacebookInvite() {		   
			Session session = Session.getActiveSession();
			if ( session == null || session.isOpened() == false )
				return;
			
			 Bundle params = new Bundle();			 
		     params.putString("filters", "app_non_users");	     
		     
		 	 new WebDialog.RequestsDialogBuilder( actInstance, Session.getActiveSession(), params)
		     	.setTitle(getString(R.string.app_name))
		     	.setMessage("invite")
		     	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								 nativeFacebook( FACEBOOK_INVITE_ERROR );
							} else {
								nativeFacebook( FACEBOOK_INVITE_ERROR );
							}
						} else {							
							// Reads the keys to[0], to[1] and so on until the first missing one.
							// Recipients 5 and 9 give a two-element array passed with type 1,
							// followed by FACEBOOK_INVITE; no recipients at all counts as an
							// invite error.
							int i = 0;
							ArrayList<Long> list = new ArrayList<Long>();
							while ( true ) {
								String str = values.getString("to["+i+"]");
								if ( str == null ) {
									if ( list.size() <= 0 ) {
										nativeFacebook( FACEBOOK_INVITE_ERROR );
									} else {
										long[] longs = new long[list.size()];
										int size = list.size();
										for ( i=0; i<size; i++ ) longs[i] = list.get(i);
										
										nativeFacebookSet(longs, 1);
										nativeFacebook(FACEBOOK_INVITE);
									}
									
									break;
								}
								list.add(Long.parseLong(str,10));
								i++;
							}
						}					
					}
				}).build().show();	 		 
	}
	
	
	/**
	 * A session that exists but is neither opened nor closed is opened for reading with the
	 * profile and friends permissions. Any other state goes through openActiveSession with the
	 * login UI allowed.
	 */
	void doFacebookLogin() {	      
	      Session session = Session.getActiveSession();
        if ( session != null && session.isOpened() == false && session.isClosed() == false ) {
            session.openForRead(new Session.OpenRequest(this)
            .setPermissions( Arrays.asList("public_profile", "user_friends") )
            .setCallback(sessionCallback));
        } else {
	      Session.openActiveSession(this, true, sessionCallback);
        }			
	 }
	
	/**
	 * Closes the session and clears the stored token, so the next login has to authorize again.
	 * Expects a session to exist.
	 */
	void doFacebookLogout() {
	      Session session = Session.getActiveSession();
	      if (!session.isClosed()) {
	         session.closeAndClearTokenInformation();
	      }
	}
		
	// 내이름을 읽어온다.
	void doFacebookFetchMe() {
		Session session = Session.getActiveSession();
		if ( session == null || session.isOpened() == false )
			return;
		
		// Stores the user's id in meId, which score submission requires, and passes id and name to
		// native code.
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					GraphObject gobj = response.getGraphObject();
					meId = Long.parseLong(user.getId());

					// Uses the user name when there is one, otherwise the "name" property of the
					// raw response.
					String firstName = user.getUsername();
					if ( firstName != null ) {
						nativeFacebookFetchMe( Long.parseLong( user.getId() ), user.getUsername());
					} else {
						firstName = (String) gobj.getProperty("name");							
						nativeFacebookFetchMe( Long.parseLong( user.getId() ), firstName);
					}
				}
			}
		}).executeAsync();
		}		
	
	private UiLifecycleHelper uiHelper;
	private static final int REQUEST_PERMISSION = 41001;
	private IncomingCallReceiver callReceiver;
	private IntentFilter callFilter;
  
	/**
	 * Before the game has started it only fetches the user silently and reports nothing. After
	 * that, a real error reports LOGERR, an opened state fetches the user and reports LOGIN, and a
	 * closed state clears meId and reports LOGOUT. A cancellation counts as no error.
	 */
	private void onSessionStateChange( Session session, SessionState state, Exception exception) {
		if ( actStart == false ) {
			doFacebookFetchMe();
        	return;
		}
        
		if ( exception != null && !(exception instanceof FacebookOperationCanceledException ) )  {
			nativeFacebook( FACEBOOK_LOGERR );			
		} else {
	        if (state.isOpened() ) {
	        	doFacebookFetchMe();
	        	nativeFacebook( FACEBOOK_LOGIN );
	        } else 
	        if (state.isClosed() ) {
	        	meId = 0;
	            nativeFacebook( FACEBOOK_LOGOUT );   
	        }
		}
    }
  
	/**
	 * 0 means unknown user; doFacebookSubmitScore returns early while it holds that value.
	 */
	private long meId = 0;
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
    	@Override
    	public void call(Session session, SessionState state, Exception exception) {
    		onSessionStateChange(session, state, exception);
    	}
    };
  
    /**
     * Runs after the permission request made in doFacebookSubmitScore and retries the submission
     * with the parked values, as long as there was no exception.
     */
    private Session.StatusCallback scoreCallback = new Session.StatusCallback() {
    	@Override
    	public void call(Session session, SessionState state, Exception exception) {
    		if ( exception == null ) 
                doFacebookSubmitScore(submitScore, submitPoint);    			
    	}
    };

	/**
	 * Status codes passed to nativeFacebook. Each is a distinct power of two, so they do not
	 * overlap.
	 */
	static final int FACEBOOK_LOGIN = 0x01;
	static final int FACEBOOK_LOGOUT = 0x02;	
	static final int FACEBOOK_LOGERR = 0x04;	
	static final int FACEBOOK_SHARE = 0x08;  
	static final int FACEBOOK_SHARE_ERROR = 0x10;
	static final int FACEBOOK_INVITE = 0x20;
	static final int FACEBOOK_INVITE_ERROR = 0x40;
	static final int FACEBOOK_FRIENDS_RANK = 0x80;	
	 
    /**
     * Implemented in the loaded native library. The Java side calls them from UI-thread handlers
     * and from SDK callbacks.
     */
    public static native void nativeFacebook( int state );
    public static native void nativeFacebookFetchMe(long id, String name); 
    public static native void nativeFacebookPutAppMe(long score, long point);
    public static native void nativeFacebookPutAppFriend(long id, String name, long score, long point, String locale);  
    public static native void nativeFacebookFriendInfo(long id);  
    public static native void nativeFacebookLockFriendIncrease();
    public static native void nativeFacebookLockFriendDecrease();
    public static native void nativeFacebookSet(long[] id, int type);    
    public static native void nativeFacebookRequest(long[] request_id);   
    public static native void nativeFacebookRequestGet(boolean fail, boolean accept, long id, long request_id);   
    public static native void nativeDeviceId(String did);
    public static native void nativeRootFolder(String folder);	
	public static native void nativePurchase(String code); 
	public static native void nativePurchaseError(int code );
	public static native void nativePurchasePrice(String code, String price);
	public static native void nativeCountryCode(int v);
	public static native void nativeISO3166Code(String code);
	static native void nativePermissionConfirm(boolean isEssential);
	static native void nativePermissionRefused(boolean refuseNormal);
	static native void nativePermissionNext();
    public static native void nativeVideoAdFlag(int flag);
    public static native void nativeVideoAdReward();
    public static native void nativeReceiveUTC(int v);
    public static native void nativeNativeAdFlag(int v);
    public static native void nativeAgreed();
    
    /**
     * Below Android M, permissions granted at install count as granted. From M on, all three
     * permissions must be granted for this to return true.
     */
    @SuppressLint("NewApi")
	public static boolean JniIsPermission() {
    		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;
    		
        boolean get_accounts = actInstance.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        boolean phone_state = actInstance.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean external_storage = actInstance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return get_accounts && phone_state && external_storage;
    }
	
	/**
	 * Whole seconds since boot, including deep sleep: 90500 ms gives 90. Unlike the static Jni*
	 * helpers, this one needs the activity instance to call it on.
	 */
	public int JniGetSystemUptime() {
		return (int) (SystemClock.elapsedRealtime() / 1000);
	}
	
	/**
	 * Every Jni* method below follows the same pattern: build a Message with one HANDLER_* code
	 * plus any arguments, and send it to the UI-thread handler.
	 */
	public static void JniHideLoading() {
    	Message msg = new Message();
    	msg.what = HANDLER_HIDE_LOADING;
    	handler.sendMessage(msg);
	}
	
	public static void JniStopScreenOn() {
    	Message msg = new Message();
    	msg.what = HANDLER_STOP_SCREEN_ON;
    	handler.sendMessage(msg);
	}

	public static void JniKeepScreenOn() {
    	Message msg = new Message();
    	msg.what = HANDLER_KEEP_SCREEN_ON;
    	handler.sendMessage(msg);
	}

	public static void JniFacebookInvite() {
    	Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_INVITE;
    	handler.sendMessage(msg);
	}

	/**
	 * Answers synchronously instead of posting, by reading the current session state.
	 */
	public static boolean JniFacebookLoggedIn() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public static void JniFacebookLogin() {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_LOGIN;
    	handler.sendMessage(msg);
	}
	
	public static void JniFacebookLogout() {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_LOGOUT;
    	handler.sendMessage(msg);
	}

	public static void JniFacebookSharing( String caption, String description, int imageIndex ) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(caption);
		list.add(description);
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_SHARING;
    	msg.obj = list;
    	msg.arg1 = imageIndex;
    	handler.sendMessage(msg);
	}

	/**
	 * Score and point travel in the int fields arg1 and arg2 and are widened to long when the
	 * handler calls doFacebookSubmitScore.
	 */
	public static void JniFacebookSubmitScore( int score, int point ) {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_SUBMITSCORE;
    	msg.arg1 = score;
    	msg.arg2 = point;
    	handler.sendMessage(msg);
	}

	public static void JniFacebookFriendsRank() {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_FRIENDSRANK;
    	handler.sendMessage(msg);
	}

	/**
	 * The id goes in obj as a boxed Long, because arg1 and arg2 are int and cannot hold a 64-bit
	 * id.
	 */
	public static void JniFacebookFriendsInfo(long friend_id) {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_FRIENDSINFO;
    	msg.obj = new Long(friend_id);
    	handler.sendMessage(msg);
	}	
	
	/**
	 * Zero ids are dropped, and an input that holds only zeros posts nothing at all. The same
	 * holds for the delete and response helpers.
	 */
	public static void JniFacebookRequestGet( long[] request_id ) {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_REQUESTGET;
    	ArrayList<Long> list = new ArrayList<Long>();    	
    	for ( int i=0; i<request_id.length; i++ ) {
    		if ( request_id[i] != 0 ) list.add(request_id[i]);
    	}
    	if ( list.size() > 0 ) {
	    	msg.obj = list;
	    	handler.sendMessage(msg);
    	}
	}
	
	public static void JniFacebookRequestDelete( long[] request_id ) {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_REQUESTDELETE;
    	ArrayList<Long> list = new ArrayList<Long>();    	
    	for ( int i=0; i<request_id.length; i++ ) {
    		if ( request_id[i] != 0 ) list.add(request_id[i]);
    	}
    	if ( list.size() > 0 ) {
	    	msg.obj = list;
	    	handler.sendMessage(msg);
    	}
	}	
	
	public static void JniFacebookResponse( long[] request_id ) {
		Message msg = new Message();
    	msg.what = HANDLER_FACEBOOK_RESPONSE;
    	ArrayList<Long> list = new ArrayList<Long>();    	
    	for ( int i=0; i<request_id.length; i++ ) {
    		if ( request_id[i] != 0 ) list.add(request_id[i]);
    	}
    	if ( list.size() > 0 ) {
	    	msg.obj = list;
	    	handler.sendMessage(msg);
    	}
	}

	public static void JniOpenReview() {
    	Message msg = new Message();
    	msg.what = HANDLER_OPEN_REVIEW;
    	handler.sendMessage(msg);
	}
	
	public static void JniOpenShare() {
    	Message msg = new Message();
    	msg.what = HANDLER_OPEN_SHARE;
    	handler.sendMessage(msg);
	}
	
	public static void JniOpenMarket() {
    	Message msg = new Message();
    	msg.what = HANDLER_OPEN_MARKET;
    	handler.sendMessage(msg);
	}
	
	public static void JniOpenUrl(String url) {
    	Message msg = new Message();
    	msg.what = HANDLER_OPEN_URL;
    	msg.obj = new String(url);
    	handler.sendMessage(msg);
	}

	public static void JniOpenAppUrl(String pack) {
    	Message msg = new Message();
    	msg.what = HANDLER_OPEN_APP_URL;
    	msg.obj = new String(pack);
    	handler.sendMessage(msg);
	}	
	public static void JniTouchBanner(int n) {
    	Message msg = new Message();
    	msg.what = HANDLER_TOUCH_BANNER;
    	msg.arg1 = n;
    	handler.sendMessage(msg);
	}
	
	public static void JniAgreeInfo() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_AGREE_INFO;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniVideoAdPlay() {
    	Message msg = new Message();
    	msg.what = HANDLER_VIDEO_PLAY;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniVideoAdLoad() {
    	Message msg = new Message();
    	msg.what = HANDLER_VIDEO_LOAD;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniNativeAdLoad() {
    	Message msg = new Message();
    	msg.what = HANDLER_NATIVE_AD_LOAD;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniGetISO3166Code() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_GET_ISO3166;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniGetAsyncUTC(String url) {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_GET_UTC;       	
    	msg.obj = new String(url);    	
    	handler.sendMessage(msg);
	}
	
	public static void JniToastMessage(String message) {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_TOAST;       	
    	msg.obj = new String(message);    	
    	handler.sendMessage(msg);
	}
	
	public static void JniPurchaseInit() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_PURCHASE_INIT;       	
    	handler.sendMessage(msg);
	}
    
	public static void JniPurchaseAgain() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_PURCHASE_AGAIN;    	
    	handler.sendMessage(msg);
	}
	
	public static void JniPurchase(String code) {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_PURCHASE;
    	msg.obj = code;
    	handler.sendMessage(msg);
	}
		
	/**
	 * Returns the activity stored in onCreate, or null before it has run.
	 */
	public static Object getJavaActivity() {
		return actInstance;
	}
	
	public static void JniShowLoading() {
    	Message msg = new Message();
    	msg.what = HANDLER_SHOW_LOADING;
    	handler.sendMessage(msg);
	}

	public static void JniActStart() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_START;
    	handler.sendMessage(msg);
	}
	
	public static void JniActMarketApp(String pname) {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_ACT_MARKET_APP;
    	msg.obj = new String(pname);
    	handler.sendMessage(msg);
	}	
	
	public static void JniActEvvolia() {
    	Message msg = new Message();
    	msg.what = HANDLER_JNI_ACT_EVVOLIA;
    	handler.sendMessage(msg);
	}
	
	
    /**
     * A deep link can carry comma-separated request ids in "request_ids". They are parsed to longs
     * and passed to native code before the call receiver is registered again.
     */
    @Override
    public void onStart() {
    	
      super.onStart();
      // Check for app invitations passed in via a deep link.
      Uri intentUri = getIntent().getData();
      if (intentUri != null) {
    	  String requestIdParam = intentUri.getQueryParameter("request_ids");
          if (requestIdParam != null) {
          	// "123,456" becomes the array [123, 456]. A part that is not a number throws
          	// NumberFormatException, which is not caught here.
          	String array[] = requestIdParam.split(",");
          	if ( array.length > 0 ) {
          		long req_id[] = new long[array.length];
          		for ( int i=0, len=array.length; i<len; i++ ) {
          			long id = Long.parseLong( array[i] );
          			req_id[i] = id;          		
          		}
          		nativeFacebookRequest(req_id);
          	}
          }
      }
      try {
    	  registerReceiver(callReceiver, callFilter);
      } catch ( Exception e ) {
    	
      }

    }
    
    @Override
    public void onStop() {
      super.onStop();
      
    }
    
    
	/**
	 * Prefers the SIM country. Otherwise it uses the network country, except on CDMA phones. A
	 * code is sent only when it has exactly two letters, and it is lowercased with the US locale.
	 * If neither source gives one, nothing is sent.
	 */
	public void getISO3166Code() {
		try {
			TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String ISO = mTM.getSimCountryIso();
			
			if ( ISO != null && ISO.length() == 2 ) {
				nativeISO3166Code( ISO.toLowerCase(Locale.US) );
			} else {
				if ( mTM.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA ) {
					ISO = mTM.getNetworkCountryIso();
					if ( ISO != null && ISO.length() == 2 ) {
						nativeISO3166Code( ISO.toLowerCase(Locale.US) );										
					}
				}
			}
		} catch ( Exception e ) {
			
		}
	}

    
	/**
	 * Marks the activity as started, then sends native code a country code, a device identifier
	 * and the external save folder. Each step swallows its own exceptions and just skips what it
	 * cannot supply.
	 */
	public void runActStart() {
		actStart = true;
        try {		
			TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
			String ISO = mTM.getNetworkCountryIso();
			// A network country of "kr" sends 450; any other value sends 0.
			if ( ISO.equals("kr") ) {
				nativeCountryCode( 450 );	
			} else {
				nativeCountryCode( 0 );	
			}
			String deviceId = mTM.getDeviceId();
        } catch ( Exception e ) {
        	System.out.println( "Exception : " + e.getMessage() );
        }
              
		// Tries the telephony device id first, then falls back to ANDROID_ID. nativeDeviceId is
		// called only when one of them is non-null.
		String deviceId = null;
		
        try {
			TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        deviceId = mTM.getDeviceId();
        } catch ( Exception e ) {
        }
        
        if ( deviceId == null ) { 
	        	try {
	    	        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	        	} catch ( Exception e2 ) {
				
	        	}
        }
        if ( deviceId != null ) {
    		nativeDeviceId(deviceId);                
        }
        
		// The folder is sent, with a trailing slash, only when storage is mounted and the
		// directory either exists already or could be created.
		try {	        
	        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
	        	File extSD = Environment.getExternalStorageDirectory();
	        	String folder = extSD.getAbsolutePath() + "/strikers/1945_2";	        
	        	File file = new File( folder );
	        	boolean mk = true; 
	        	if ( !file.exists() ) mk = file.mkdirs();
	        	if ( mk ) {
	        		folder += "/";
	        		nativeRootFolder(folder);                
	        	}
	        }
		} catch ( Exception e3 ) {
			
		}        
	}

	/**
	 * Handles the result of JniRequestPermissionProgress. It stores in "refusePermission" whether
	 * a denied permission may no longer show a rationale, then reports either a refusal or
	 * permission to continue.
	 */
	@SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION:
        	{
        		boolean granted = true;
        		for ( int i=0; i < grantResults.length; i++ ) {
        			if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) 
        				granted = false;
        		}
        		
        		// Stays true until some denied permission returns false from
        		// shouldShowRequestPermissionRationale. After that it stays false, so the flag is
        		// stored as true.
        		boolean rationale = true;
                for ( int i=0; i < permissions.length; i++ ) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED && rationale) {
                        rationale = shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }
                if ( rationale == false ) {
                	final SharedPreferences prefs = getSharedPreferences("pref",0);
        	        final SharedPreferences.Editor ed = prefs.edit();
        	       	ed.putBoolean("refusePermission",true);
        	      	ed.commit();
                } else {
                	final SharedPreferences prefs = getSharedPreferences("pref",0);
        	        final SharedPreferences.Editor ed = prefs.edit();
        	       	ed.putBoolean("refusePermission",false);
        	      	ed.commit();
                }
        		
        		// The flag read here is the one just written, so nativePermissionRefused(true)
        		// means rationale can still be shown. An empty grantResults array leaves granted
        		// true and takes the nativePermissionNext path.
        		if ( !granted ) {        			
                	if ( getSharedPreferences("pref",0).getBoolean("refusePermission", false) == false ) {
                		nativePermissionRefused( true );
                	} else {
                	   	nativePermissionRefused( false );
                	}
        			
        		} else {
        			nativePermissionNext();        			
        		}
        	}
            break;
        default:
            // Ignore all other requests.

        }
    }	
	
	/**
	 * When running on M or later and some permission is missing, it asks native code to confirm
	 * first: true when none of the three has a rationale to show, false otherwise. The actual
	 * request comes later through JniRequestPermissionProgress. In every other case it moves on
	 * with nativePermissionNext.
	 */
	@SuppressLint("NewApi")
	public static void JniRequestPermission() {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				if ( !JniIsPermission() ) {
			    	Activity act = actInstance;		    	
		    	
			    	if ( act.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS) == false && 
			    			act.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) == false &&
			    			act.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			    		Striker1945II.nativePermissionConfirm( true );
			    	} else {
			    		Striker1945II.nativePermissionConfirm( false );
			    	}		    	
			    	return;
				}	
			} 
			Striker1945II.nativePermissionNext();
    }
	
	/**
	 * Requests all three permissions with REQUEST_PERMISSION, the code onRequestPermissionsResult
	 * checks for.
	 */
	@SuppressLint("NewApi")
	public static void JniRequestPermissionProgress() {
		Activity act = actInstance;

		String permission[] = new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		act.requestPermissions(permission,REQUEST_PERMISSION);
	}
          
    /**
     * A package counts as installed when its info can be loaded under the trimmed name.
     */
    public boolean checkInstallPackage(String packageURL)
    {
    	PackageManager  mPackageManager = getPackageManager();
        boolean isInstalled;
        try
        {
            mPackageManager.getPackageInfo(packageURL.trim(), PackageManager.GET_META_DATA);
            isInstalled = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            isInstalled = false;
        }
 
        return isInstalled;
    }
          
    /**
     * Maps indexes 1 to 3 to fixed package names; 4 and every other value map to the default. An
     * installed app is launched and this process is killed, otherwise its store page is opened.
     */
    void runMainBanner( int idx ) {    	
        String pname;
        switch ( idx ) {
        case 1:
        	pname = "com.apxsoft.gunbird_gg";
        	break;
        case 2:
        	pname = "com.apxsoft.s1945ww";
        	break;
        case 3:
        	pname = "com.evvolia.slideking";
        	break;
        case 4:
        default:
        	pname = "com.evvolia.s1945iii_gg";
        	break;        
        }

        // The other app is started before this process is killed, so control passes to it instead
        // of back to this game.
        if ( checkInstallPackage( pname ) ) {
            startActivity( getPackageManager().getLaunchIntentForPackage( pname ) );        		
    		android.os.Process.killProcess(android.os.Process.myPid());        	        	        	
        } else {        	        	
        	actInstance.startActivity( callShop.shopProductGoogle( pname ) );
        }
    }
   
    
    /**
     * Same launch-or-store rule as runMainBanner, but with a package name supplied by the caller.
     */
    void runOpenAppUrl( String pname ) {
        if ( checkInstallPackage( pname ) ) {
        	startActivity( getPackageManager().getLaunchIntentForPackage( pname ) );
    		android.os.Process.killProcess(android.os.Process.myPid());        	        	        	
        } else {
	        actInstance.startActivity( callShop.shopProductGoogle( pname ) );
        }    	
    }

	/**
	 * Sends an app-view hit under the screen name mainPage.
	 */
	public void sendEasyTracker( String mainPage, String subPage, String subPage1, String subPage2, String id, int scenario ) {
		
		Tracker tracker = getTracker();
		tracker.setScreenName(mainPage);
	    tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	
	/**
	 * Sends one event with category, action, label and value.
	 */
	public void sendEasyCategory( String mainCategory, String subCategory, String label, int value ) {

	    getTracker().send(new HitBuilders.EventBuilder()
	    .setCategory(mainCategory).setAction(subCategory).setLabel(label).setValue(value).build());
	}
	
	 Tracker mTracker = null;
	 /**
	  * Synchronized so that concurrent first calls create only one tracker. Later calls reuse it.
	  */
	 synchronized Tracker getTracker() {
		 if (mTracker == null) {		 	
			 mTracker = GoogleAnalytics.getInstance(this).newTracker("GA_TRACKING_ID");
		 }
		 return mTracker;  
	 }

	 //////////////////////////////////////////////////////////////////////////
	 //  약관 체크 
	 
   AgreedPersonInfoSub.AgreedCallback agreePersonCallback = new AgreedPersonInfoSub.AgreedCallback() {		
		@Override
		public void callbackAgreed(boolean isAgreed) {
			// Accepting the first agreement opens the second one. Declining finishes the activity
			// and exits the process.
			if ( isAgreed ) {
				AgreedUseInfoSub.openAgreedDialog(actInstance, agreeUserCallback);
			} else {
    		  	actInstance.finish();
    		  	System.exit(0);
			}
		}
	};
   
   /**
    * Accepting the second agreement is the only path to nativeAgreed; declining exits just like
    * the first dialog does.
    */
   AgreedUseInfoSub.AgreedCallback agreeUserCallback = new AgreedUseInfoSub.AgreedCallback() {		
		@Override
		public void callbackAgreed(boolean isAgreed) {
			if ( isAgreed ) {
				nativeAgreed();
			} else {
    		  	actInstance.finish();
    		  	System.exit(0);   			
			}
		}
	};

   
	// 맞춤형 광고(GDPR) 동의 여부: AgreedGDPRInfo 에서 동의한 기록이 없으면 false (비맞춤형 광고 요청)
	public static boolean getAgreeGDPR() {
		return actInstance != null && AgreedGDPRInfo.checkAgreed(actInstance);
	}

	/**
	 * Starts the two-step consent chain: the person-info dialog, then the usage dialog, then
	 * nativeAgreed.
	 */
	void agreeInfo() {		
		AgreedPersonInfoSub.openAgreedDialog(this,agreePersonCallback);		
	}	 
	
	/**
	 * Shown at the bottom of the screen for the long toast duration.
	 */
	void toastMessage(String message ) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);  
        //위치, X축, Y축좌표
        toast.setGravity(Gravity.BOTTOM, 0, 100); 
        toast.show();  		
	}
	
	 ///////////////////////////////////////////////////////////////////////////
	 // 네이티브 광고 처리


	private final Object mVideoLock = new Object();
	
	/**
	 * Requests one native ad that may be either an app-install ad or a content ad. It reports
	 * which kind arrived, 0 for app install and 1 for content, or -1 on failure, and shows the
	 * filled view in its own dialog.
	 */
	void nativeAdLoad() {
		synchronized ( mVideoLock ) {
			AdLoader adLoader = new AdLoader.Builder(this, "ADMOB_AD_UNIT_ID")
			.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
			    @Override
			    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
			    	nativeNativeAdFlag( 0 );
				    LayoutInflater inflater = getLayoutInflater();
				    
					final NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater.inflate(R.layout.ad_app_install, null);
					populateAppInstallAdView(ad, adView);

			    }
			}).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
				@Override
			    public void onContentAdLoaded(final NativeContentAd ad) {
					nativeNativeAdFlag( 1 );
				    LayoutInflater inflater = getLayoutInflater();
					final NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.ad_content, null);
					populateContentAdView(ad, adView);
			    	
			    }
			}).withAdListener(new AdListener() {
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    	nativeNativeAdFlag( -1 );
			    }
			})
			.build();		
			AdRequest adRequest = new AdRequest.Builder().build();
			adLoader.loadAd(adRequest);
		}
	}
	
	/**
	 * Binds the content ad's assets to views from the ad_content layout, registers the ad with the
	 * view, and shows it in a translucent dialog that its close button dismisses.
	 */
	private void populateContentAdView(final NativeContentAd nativeContentAd,
			NativeContentAdView adView) {
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setLogoView(adView.findViewById(R.id.contentad_logo));	
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
		
		((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
		((Button) adView.getCallToActionView()).setText( nativeContentAd.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

		// Only the first image is shown; an ad with no images leaves the image view as inflated.
		List<NativeAd.Image> images = nativeContentAd.getImages();
		if (images.size() > 0)
			((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
		
		NativeAd.Image logo = nativeContentAd.getLogo();
		
		// Which headline view is used depends on whether a logo exists: without one the logo is
		// hidden and headline2 is used, otherwise headline1. It must be chosen before the headline
		// text is set below.
		if (logo == null) {
		      adView.getLogoView().setVisibility(View.INVISIBLE);
		      adView.setHeadlineView(adView.findViewById(R.id.contentad_headline2));
		} else {
		      ((ImageView) adView.getLogoView()).setImageDrawable( logo.getDrawable());
		      adView.getLogoView().setVisibility(View.VISIBLE);
		      adView.setHeadlineView(adView.findViewById(R.id.contentad_headline1));
		}
		
		((TextView) adView.getHeadlineView()).setText( nativeContentAd.getHeadline() );
		adView.setNativeAd(nativeContentAd);

		final Dialog dlg = new Dialog(this,R.style.TransDialog );
		
		dlg.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
		Button btn = (Button) adView.findViewById(R.id.contentad_close);
		
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlg.dismiss();				
			}
		});
		
		dlg.show();
		
	}
	
	/**
	 * Binds the app-install ad's assets to views from the ad_app_install layout, and shows it in a
	 * dialog the same way as content ads. The icon is read without a null check.
	 */
	private void populateAppInstallAdView(final NativeAppInstallAd nativeAppInstallAd,
			NativeAppInstallAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setImageView(adView.findViewById(R.id.appinstall_image));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));		
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setPriceView(adView.findViewById(R.id.appinstall_price));
		adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
		adView.setStoreView(adView.findViewById(R.id.appinstall_store));

		((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
		((Button) adView.getCallToActionView()).setText( nativeAppInstallAd.getCallToAction());
		
		((ImageView) adView.getIconView()).setImageDrawable(
				nativeAppInstallAd.getIcon().getDrawable());
		
		List<NativeAd.Image> images = nativeAppInstallAd.getImages();
		if (images.size() > 0)
			((ImageView) adView.getImageView()).setImageDrawable( images.get(0).getDrawable() );
				
		// Price, store and rating are optional. Each is hidden with INVISIBLE when missing, so the
		// layout keeps its space.
		if ( nativeAppInstallAd.getPrice() == null ) {
			adView.getPriceView().setVisibility(View.INVISIBLE);
		} else {
	      	adView.getPriceView().setVisibility(View.VISIBLE);
	      	((TextView) adView.getPriceView()).setText( nativeAppInstallAd.getPrice() );			
		}
	    
	    if ( nativeAppInstallAd.getStore() == null ) {
	      	adView.getStoreView().setVisibility(View.INVISIBLE);
	    } else {
	       	adView.getStoreView().setVisibility(View.VISIBLE);
	       	((TextView) adView.getStoreView()).setText( nativeAppInstallAd.getStore() );		    	
	    }
		
	    if ( nativeAppInstallAd.getStarRating() == null ) {
	      adView.getStarRatingView().setVisibility(View.INVISIBLE);
	    } else {
	      ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
	      adView.getStarRatingView().setVisibility(View.VISIBLE);
	    }
		
		adView.setNativeAd(nativeAppInstallAd);
		
		final Dialog dlg = new Dialog(this,R.style.TransDialog );
		
		dlg.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		Button btn = (Button) adView.findViewById(R.id.appinstall_close);
		
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlg.dismiss();				
			}
		});
		
		dlg.show();
	}
	
	 
	///////////////////////////////////////////////////////////////////////////
	// 비디오 광고 처리
	
	
	private final Object mNativeLock = new Object();
	/**
	 * Created in videoAdCreate and used for loading, showing and the lifecycle calls. Until then
	 * it is null, which the lifecycle methods check for.
	 */
	private RewardedVideoAd mVideoAd = null;
	
	/**
	 * Configures the AdColony SDK with its app and zone ids, then gets the shared rewarded-video
	 * instance and makes this activity its listener.
	 */
	void videoAdCreate( ) {
		// 비디오 광고 로딩을 위한 부분 
		AdColony.configure( this,"version:1.0,store:google", mAdColonyAppId, mAdColonyZoneId );		
		// Video Ad 구성시작
		mVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		mVideoAd.setRewardedVideoAdListener(this);					
	}
	
	/**
	 * Builds a request with network extras for AdColony and Vungle, and loads it under mAdUnitId.
	 * The outcome comes back through the listener methods below.
	 */
	void videoAdLoad( ) {
		synchronized ( mVideoLock ) {
			
		Bundle noRefreshBundle = new Bundle();
		// The same "_noRefresh" flag is passed to the Vungle adapter as its extras bundle.
		noRefreshBundle.putBoolean("_noRefresh", true);
		AdColonyBundleBuilder.setZoneId( mAdColonyZoneId );
		
		// 광고 요청 생성 
		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
				.addNetworkExtrasBundle(VungleAdapter.class, noRefreshBundle)
				.build();
		
		mVideoAd.loadAd(mAdUnitId, adRequest);
		}
	}
		
	/**
	 * Shows the ad only once it has loaded. Otherwise the request is ignored, with no native
	 * callback.
	 */
	void videoAdShow( ) {
		if ( mVideoAd.isLoaded() )
			mVideoAd.show();	
	}
	
	/**
	 * Ad unit id passed to loadAd; the two AdColony ids are used in videoAdCreate and videoAdLoad.
	 */
	private String mAdUnitId = "ADMOB_AD_UNIT_ID";
	private String mAdColonyAppId = "ADCOLONY_APP_ID"; 
	private String mAdColonyZoneId = "ADCOLONY_ZONE_ID";

	/**
	 * The reward is granted only through this callback, independently of the flag codes below.
	 */
	@Override
	public void onRewarded(RewardItem reward) {
		nativeVideoAdReward();
	}

	/**
	 * Video states sent to native code: 0 failed to load, 2 loaded, 3 opened or started, 4 closed.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		nativeVideoAdFlag( 4 );
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		nativeVideoAdFlag( 0 );		
	}

	/**
	 * Leaving the app sends nothing to native code.
	 */
	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdLoaded() {
		synchronized ( mVideoLock ) {
			nativeVideoAdFlag( 2 );
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
		nativeVideoAdFlag( 3 );
	}

	@Override
	public void onRewardedVideoStarted() {
		nativeVideoAdFlag( 3 );
	}
}
