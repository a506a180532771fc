/*
 * Connects the shared platform base to the UC game SDK. initSdk reads the UC game id from manifest
 * meta-data and starts the SDK, and only the SDK's success callback sets m_inited and creates the
 * floating button. A login runs the UC login, stores the returned sid, and exchanges it at the
 * server's bind_token endpoint for the login result and the UC user id. A purchase registers an
 * order on the server with that user id, then passes the returned order id to UC payment. login,
 * switchAccount, the toolbar calls and exitGame all check m_inited first, and login, switchAccount
 * and purchase each refuse a new callback while one is still pending.
 */
package com.prilarel.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zentaren.common.FVGameData;
import com.zentaren.common.FVOrientation;
import com.zentaren.common.FVPlatformBase;
import com.zentaren.common.FVSession;
import com.zentaren.common.FVSessionState;
import com.zentaren.common.FVUrlBuilder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FVPlatform extends FVPlatformBase {
	private static final String TAG = FVPlatform.class.getCanonicalName();
	
	/**
	 * Lazily created single instance. getInstance creates it under a lock on the class, with a
	 * second null check so that two racing first calls still build only one object.
	 */
	private static FVPlatform _instance = null;
	/**
	 * Becomes true only when the UC init callback reports code 0. initSdk returning true does not
	 * set it, so a login made before that callback arrives is refused with sdk_not_inited.
	 */
	private boolean m_inited = false;
	
	/**
	 * The UC sid from a successful UC login. isLoggedIn requires it to be non-empty, and login
	 * clears it whenever a callback is passed.
	 */
	private String m_ucAccessToken;
	private int m_ucGameId;
	/**
	 * UC user id taken from the bind_token response. The channel-order URL sends it as
	 * sdk_user_id, so a purchase depends on an earlier successful bind.
	 */
	private String m_ucUserId;
	
	protected FVPlatform() {
		
	}

	public static FVPlatform getInstance() {
		if (_instance == null) {
			synchronized(FVPlatform.class) {
				if (_instance == null) {
					_instance = new FVPlatform();
				}
			}
		}
		return _instance;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// 游戏退出时，销毁浮标
        UCGameSDK.defaultSDK().destoryFloatButton(m_activity);
	}


	/**
	 * Returns true only when the UC sid is non-empty, an active FVSession exists, and that session
	 * reports isOpened. A null session or an empty token gives false.
	 */
	@Override
	public boolean isLoggedIn() {
		boolean result = false;
		if (m_ucAccessToken != null && !m_ucAccessToken.isEmpty()) {
			result = true;
		}
		FVSession session = FVSession.getActiveSession();
		if (session != null) {
			if (result && session.isOpened()) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		Log.d(TAG, "isLoggedIn: " + result);
		return result;
	}


	/**
	 * Matches the "sdk" query value sent in the bind and order URLs.
	 */
	@Override
	public String sessionSDK() {
		return "uc";
	}


	@Override
	public boolean initSdk(String location, final LogoutListener logoutCallback) {
		boolean result = super.initSdk(location, logoutCallback);
		if (result) {
			try {
				ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(
						m_activity.getPackageName(), PackageManager.GET_META_DATA);
				
				// A missing key falls back to -1, which is treated as not configured. If the
				// manifest has no meta-data at all, metaData is null and the NullPointerException
				// is caught below.
				m_ucGameId = ai.metaData.getInt("com.prilarel.sdk.ucGameId", -1);
				if (m_ucGameId != -1) {
					try {
						// The listener calls onLogout whatever status code UC passes to it. It is
						// registered before initSDK.
						UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
							@Override
		                    public void callback(int statusCode, String msg) {
							    logoutCallback.onLogout();
		                    }
		                });
					} catch (UCCallbackListenerNullException e1) {
						e1.printStackTrace();
						Toast.makeText(m_activity.getApplicationContext(), m_activity.getString(R.string.init_sdk_failed), Toast.LENGTH_LONG).show();
						return false;
					}

					try {
						GameParamInfo gpi = new GameParamInfo();
						// 填写从UC开放平台申请的游戏对应的cpId
						gpi.setCpId(0);
						// 填写从UC开放平台申请的游戏对应的gameId
						gpi.setGameId(m_ucGameId);
						// 填写开发者自己区服管理对应的serverId
						gpi.setServerId(0);
						gpi.setFeatureSwitch(new FeatureSwitch(true, false));
						
						// 设置横竖屏
                        if( m_orientation == FVOrientation.PORTRAIT ){
                        	UCGameSDK.defaultSDK().setOrientation(UCOrientation.PORTRAIT);
                        }else{
                            UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
                        }

						// 设置登录UI样式
						UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

						// 日志级别
						UCLogLevel logLevel = UCLogLevel.DEBUG;
						if (!m_debugMode) {
							logLevel = UCLogLevel.WARN;
						}

						// The call returns at once and the outcome arrives later in this callback.
						// initSdk therefore reports true before it is known whether the init
						// succeeded.
						UCGameSDK.defaultSDK().initSDK(m_activity, logLevel, m_debugMode, gpi, new UCCallbackListener<String>() {
							@Override
							public void callback(int code, String msg) {
								Log.e(TAG, "UCGameSDK初始化接口返回数据 msg:" + msg + ",code:" + code + ",debug:" + m_debugMode + "\n");
								switch (code) {
								// 0: 初始化成功
								case 0:
									// Any code other than 0 leaves m_inited false, so every later
									// call that checks it keeps failing, and nothing here reports
									// that failure.
									m_inited = true;
									createToolbar();
									break;
								default:
									break;
								}
							}
						});
						// Exceptions from this block are only printed and then fall through to the
						// generic failure toast and false after the outer try.
						return true;
					}catch (UCCallbackListenerNullException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
                	Log.e(TAG, "com.prilarel.sdk.ucGameId is not configured at AndroidManifext.xml");
                	Toast.makeText(m_activity.getApplicationContext(), m_activity.getString(R.string.init_sdk_failed), Toast.LENGTH_LONG).show();
                	return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
			} catch (NullPointerException e) {
				Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
			}
		}
		Toast.makeText(m_activity.getApplicationContext(), m_activity.getString(R.string.init_sdk_failed), Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Runs on the UI thread because it is called from the UC init callback, which may arrive on
	 * another thread. Creation errors are only printed.
	 */
	private void createToolbar() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UCGameSDK.defaultSDK().createFloatButton(m_activity,
							new UCCallbackListener<String>() {
								@Override
								public void callback(int code, String msg) {
									Log.i(TAG, "createFloatButton, code="
											+ code + ", msg=" + msg);
								}
							});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * When a callback is given, the stored UC token is cleared, so isLoggedIn returns false and a
	 * fresh UC login always follows. Only a call with a null callback, as the retry in
	 * updateFVToken makes, can reuse the session through updateFVToken.
	 */
	@Override
	public void login(final CallbackListener callback) {
		Log.d(TAG, "login ...");
		if (m_inited) {
			if (callback != null) {
				// A non-null m_loginCallback means an earlier login or switch has not yet
				// delivered its result. The new caller gets an error and the pending callback is
				// left as it is.
				if (m_loginCallback != null) {
					Log.e(TAG, "can't calling login until last login process finished");
					JSONObject error = jsonError(m_activity.getString(R.string.processing_wait));
					callback.onComplete(error.toString());
					return;
				}
				m_loginCallback = callback;
				m_ucAccessToken = null;
			}

			if (isLoggedIn()) {
				Log.d(TAG, "updateFVToken isLoggedIn true");
				updateFVToken(FVSession.getActiveSession());
				return;
			}
			
			sdkLogin();
		}
		else {
			Log.e(TAG, "calling login without init sdk..");
			if (callback != null) {
				JSONObject error = jsonError(m_activity.getString(R.string.sdk_not_inited));
				callback.onComplete(error.toString());
			}
		}
	}
	
	/**
	 * Works like login but keeps the current UC token and goes straight to the UC login UI. The
	 * same pending-callback guard is shared with login.
	 */
	@Override
	public void switchAccount(final CallbackListener callback) {
		Log.d(TAG, "switch Account ...");
		if (m_inited) {
			if (callback != null) {
				if (m_loginCallback != null) {
					Log.e(TAG, "can't calling login until last login process finished");
					JSONObject error = jsonError(m_activity.getString(R.string.processing_wait));
					callback.onComplete(error.toString());
					return;
				}
				m_loginCallback = callback;
			}

			sdkLogin();
		}
		else {
			Log.e(TAG, "calling switchAccount without init sdk..");
			if (callback != null) {
				JSONObject error = jsonError(m_activity.getString(R.string.sdk_not_inited));
				callback.onComplete(error.toString());
			}
		}
	}
	
	/**
	 * A UC result code of 0 stores the sid and continues with the server bind. Every other code,
	 * and a null-listener exception, ends the pending login with login_failed.
	 */
	private void sdkLogin() {
    	try {
			UCGameSDK.defaultSDK().login(m_activity, new UCCallbackListener<String>(){
				@Override
				public void callback(int code, String msg) {
					Log.e(TAG,"UCGameSdk登录接口返回数据:" + "code=" + code + ",msg="+ msg);
					if( code == 0 ){
						m_ucAccessToken = UCGameSDK.defaultSDK().getSid();
						bindUCLogin();
					}
					// Any other code, -600 (the login window closed) included, fails the pending login
					else {
						invokeLoginCallback(jsonError(m_activity.getString(R.string.login_failed)));
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
			Log.e(TAG,"uc sdk login exception: " + e.getLocalizedMessage());
			invokeLoginCallback(jsonError(m_activity.getString(R.string.login_failed)));
		}
	}
	
	/**
	 * Exchanges the UC sid for the server's login result. The Uri.Builder has already encoded the
	 * query values, so the client is told not to encode the URL again.
	 */
	private void bindUCLogin() {
		Log.d(TAG, "bind uc loggin");
		String url = getBindUCUrl();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setURLEncodingEnabled(false);
		client.get(url, new TextHttpResponseHandler("utf-8") {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.d(TAG, "bind uc failed, statusCode=" + statusCode + ", error=" + throwable.getLocalizedMessage() + ", responseString=" + responseString);
				invokeLoginCallback(jsonError(m_activity.getString(R.string.login_failed)));
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.d(TAG, "update prilarel token, statusCode=" + statusCode);
				try {
					JSONObject result = new JSONObject(responseString);
					// Reading bindings with getString and parsing it again accepts the field
					// whether it arrives as a nested object or as a JSON-encoded string. A missing
					// bindings, uc or user_id field raises JSONException and ends the login with
					// login_failed.
					JSONObject bindings = new JSONObject(result.getString("bindings"));
					m_ucUserId = bindings.getJSONObject("uc").getString("user_id");
					// The whole server response, not only the user id, goes to the login callback.
					invokeLoginCallback(result);
				} catch (JSONException e) {
					Log.e(TAG, "bind uc token result is not a valid json: " + e.getLocalizedMessage());
					invokeLoginCallback(jsonError(m_activity.getString(R.string.login_failed)));
				}
			}
		});
	}
	
	/**
	 * Refreshes the existing session on the server. On an HTTP failure or an unparsable reply, the
	 * session is marked CLOSED_LOGIN_FAILED and login is re-entered with no callback, so the
	 * callback already held in m_loginCallback waits for the retry's result.
	 */
	private void updateFVToken(final FVSession session) {
		Log.d(TAG, "update prilarel session token");
		String url = getUpdateTokenUrl(session);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setURLEncodingEnabled(false);
		client.get(url, new TextHttpResponseHandler("utf-8") {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.d(TAG, "update prilarel token failed, statusCode=" + statusCode + ", error=" + throwable.getLocalizedMessage() + ", responseString=" + responseString);
                session.setState(FVSessionState.CLOSED_LOGIN_FAILED);
				FVPlatform.getInstance().login(null);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.d(TAG, "update prilarel token, statusCode=" + statusCode);
				try {
					JSONObject result = new JSONObject(responseString);
					invokeLoginCallback(result);
				} catch (JSONException e) {
					Log.e(TAG, "update token response is not a valid json: " + e.getLocalizedMessage());
	                session.setState(FVSessionState.CLOSED_LOGIN_FAILED);
					FVPlatform.getInstance().login(null);
				}
			}
		});
	}

	/**
	 * Also reports the role to UC as "loginGameRole" extend data. Level and zone id are sent as
	 * strings, for example level 12 becomes "12", and any failure while building or submitting the
	 * data is ignored.
	 */
	@Override
	public void updateGameData(String appUserId, String appUserName, int zoneId, String zoneName,
											  int roleLevel) {
		super.updateGameData(appUserId, appUserName, zoneId, zoneName, roleLevel);
		try {
			JSONObject jsonExData = new JSONObject();
			// 角色ID
			jsonExData.put("roleId", appUserId);
			// 角色名称
			jsonExData.put("roleName", appUserName);
			// 角色等级
			jsonExData.put("roleLevel", "" + roleLevel);
			// 所在区服ID
			jsonExData.put("zoneId", "" + zoneId);
			// 所在区服名称
			jsonExData.put("zoneName", zoneName);
			UCGameSDK.defaultSDK().submitExtendData("loginGameRole",jsonExData);
			Log.e("UCGameSDK","提交游戏扩展数据功能调用成功");
		} catch (Exception e) {
		}
	}

	/**
	 * Runs in two asynchronous steps: the server creates a channel order and returns order_id,
	 * then UC payment is launched with that id as custom info. Each outcome reaches
	 * m_purchaseCallback through invokePurchaseCallback.
	 */
	public void purchase(String productId, String productName,
			String cpOrderId, final int priceInCent, final CallbackListener callback) {
		Log.d(TAG, "purchase...");
		if (!isLoggedIn()) {
			Log.e(TAG, "puchase without login");
			if (callback != null) {
				JSONObject error = jsonError("you must login to purchase items.");
				callback.onComplete(error.toString());
			}
		}
		else {
			if (callback != null) {
				// Only one purchase callback may be pending. A second caller is rejected at once,
				// and the first purchase goes on.
				if (m_purchaseCallback != null) {
					Log.e(TAG, "calling purchase multiple times while previous call is still under processing.");
					JSONObject error = jsonError("last purchase is processing, please wait a while");
					callback.onComplete(error.toString());
					return;
				}
				m_purchaseCallback = callback;
			}

			String url = getAddChannelOrderUrl(productId, productName, cpOrderId, priceInCent);
			AsyncHttpClient client = new AsyncHttpClient();
			client.setURLEncodingEnabled(false);
			client.get(url, new TextHttpResponseHandler("utf-8") {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(TAG, "add platform order failed, statusCode=" + statusCode + ", error=" + throwable.getLocalizedMessage() + ", responseString=" + responseString);
					invokePurchaseCallback(jsonError("http error while add platform order"));
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					Log.d(TAG, "add platform order, statusCode=" + statusCode + ", responseString=" + responseString);
					try {
						JSONObject result = new JSONObject(responseString);
						// getBoolean throws JSONException when success is missing, which gives
						// "invalid json response" rather than "add platform order failed".
						boolean success = result.getBoolean("success");
						if (success) {
							String platformOrderId = result.getString("order_id");
							// Launch Payment
							PaymentInfo pInfo = new PaymentInfo();
							pInfo.setCustomInfo(platformOrderId);
							pInfo.setServerId(0);
							// Role id, name and level come from the game data last stored through
							// updateGameData. The server id is fixed at 0, the same value used in
							// GameParamInfo.
							FVGameData gd = FVGameData.getCurrentGameData();
							pInfo.setRoleId(gd.getAppUserId());
							pInfo.setRoleName(gd.getAppUserName());
							pInfo.setGrade("" + gd.getAppUserLevel());
							// In debug mode UC is told to notify a payment callback URL built for
							// this app id. Otherwise no notify URL is set on the payment.
							if (m_debugMode) {
								String debugCallbackURL = FVUrlBuilder.getInstance().getPaymentCallbackBaseURL("/api/sdkpay/uc/" + m_appId);
								pInfo.setNotifyUrl(debugCallbackURL);
							}
							// The UC amount is in whole units with cents kept: 250 cents is sent as 2.5.
							pInfo.setAmount(priceInCent / 100f);
							try {
								UCGameSDK.defaultSDK().pay(m_activity, pInfo,
										new UCCallbackListener<OrderInfo>() {
											@Override
											public void callback(int statusCode,
													OrderInfo orderInfo) {
												// UC status codes are turned into result JSON: 0
												// gives {"success":true}, -10 and -500 give the
												// errors written here, and any other code gives
												// "unknown error".
												if (statusCode == -10) {
													invokePurchaseCallback(jsonError("not inited"));
												} else if (statusCode == 0) {
													JSONObject result = new JSONObject();
													try {
														result.put("success", true);
														invokePurchaseCallback(result);
													} catch (JSONException e) {
														
													}
												} else if (statusCode == -500) {
													invokePurchaseCallback(jsonError("user cancelled"));
												} else {
													invokePurchaseCallback(jsonError("unknown error"));
												}
											}
										});
							} catch (UCCallbackListenerNullException lne) {
								invokePurchaseCallback(jsonError("exception encountered"));
							}
						}
						else {
							invokePurchaseCallback(jsonError("add platform order failed"));
						}
					} catch (JSONException e) {
						Log.e(TAG, "invalid json exception: " + e.getLocalizedMessage());
						invokePurchaseCallback(jsonError("invalid json response"));
					}
				}
			});
		}
	}

	/**
	 * Shows the UC floating button at the position values 0 and 20.
	 */
	@Override
	public void showToolbar() {
		Log.d(TAG, "showToolbar ...");
		if (m_inited) {
			try {
				UCGameSDK.defaultSDK().showFloatButton(m_activity, 0, 20, true);
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(TAG, "sdk is not inited, can't show toolbar...");
		}
	}

	/**
	 * Hiding uses the same showFloatButton call with false as the last argument. Its position
	 * values, 100 and 50, differ from those in showToolbar.
	 */
	@Override
	public void hideToolbar() {
		Log.d(TAG, "hideToolbar ...");
		if (m_inited) {
			try {
				UCGameSDK.defaultSDK().showFloatButton(m_activity, 100, 50, false);
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(TAG, "sdk is not inited, can't hide toolbar...");
		}
	}
	
	/**
	 * Once the SDK is initialised, exiting goes through the UC exit dialog: code -702 runs doExit,
	 * code -703 only logs, and any other code does nothing. Without init, the base class exit is
	 * used.
	 */
	@Override
	public void exitGame( final Runnable doExit) {
		if (m_inited) {
	    	UCGameSDK.defaultSDK().exitSDK(m_activity,
	    			new UCCallbackListener<String>() {
				@Override
				public void callback(int statuscode, String data) {
					if (-703 == statuscode) {
						Log.i(TAG, "do nothing");
					} else if (-702 == statuscode) {
						doExit.run();
					}
				}
			});
		}
		else {
			super.exitGame(doExit);
		}
	}
	
	/**
	 * Builds the bind_token request carrying the UC sid. The sid must already be set, because
	 * login clears it before a new UC login.
	 */
	private String getBindUCUrl() {
		Uri.Builder b = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/auth/bind_token");
		b.appendQueryParameter("response_type", "token");
		b.appendQueryParameter("sdk", "uc");
		b.appendQueryParameter("uc_access_token", m_ucAccessToken);
		return b.build().toString();
	}
	
	/**
	 * The price goes to the server as whole cents in text, so 250 is sent as "250", while the UC
	 * payment later receives the same price as 2.5.
	 */
	private String getAddChannelOrderUrl(String productId, String productName, String cpOrderId, int priceInCent) {
		Uri.Builder b = FVUrlBuilder.getInstance().createSecureURLBuilder("/api/sdkpay/add_channel_order");
		b.appendQueryParameter("sdk_user_id", m_ucUserId);
		b.appendQueryParameter("sdk", "uc");
		b.appendQueryParameter("product_id", productId);
		b.appendQueryParameter("product_name", productName);
		b.appendQueryParameter("cp_order_id", cpOrderId);
		b.appendQueryParameter("price_in_cent", "" + priceInCent);
		return b.build().toString();
	}

}
