/*
 * Static methods, keyed by Lua function ids, that drive the FVPlatform SDK for account actions,
 * status queries, game data, purchases, the toolbar and exit. Most actions are posted to the UI
 * thread. Their results come back as JSON strings, which invokeLuaCallback hands to the Lua
 * function with the given id on the GL thread. Login-style callbacks are released after one use,
 * while the logout listener id stored by init is kept and reused. The query methods run
 * synchronously on the caller's thread and return strings.
 */
package com.prilarel.coglua;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.prilarel.sdk.FVPlatform;
import com.zentaren.common.FVPlatformBase;

import java.util.Set;

import org.cocos2dx.lib.CCLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaSdkPrilarel {

  private static final String TAG = LuaSdkPrilarel.class.getCanonicalName();

  /**
   * Lua function id for the logout listener, written by init and read on every platform logout;
   * the default 0 is treated as invalid by invokeLuaCallback.
   */
  private static int luaOnLogout  = 0;

  // init(location, on_logout_listener)
  public static void init(final String location, final int onLogout) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        luaOnLogout = onLogout;
        FVPlatform.getInstance().initSdk(location, new FVPlatformBase.LogoutListener(){
          @Override
          public void onLogout() {
            Log.d(TAG, "calling lua on logout");
            // Release is false so the same id stays valid for every later logout, unlike the
            // one-shot login callbacks below.
            invokeLuaCallback(luaOnLogout, "", false);
          }
        });
      }
    });
  }

  // login(callback)
  public static void login(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform login....");
        FVPlatform.getInstance().login(new FVPlatformBase.CallbackListener(){
          @Override
          public void onComplete(String jsonResult) {
            Log.d(TAG, "login result: " + jsonResult);
            // Release is true: the Lua reference is freed right after this single result is
            // delivered.
            invokeLuaCallback(onComplete, jsonResult, true);
          }
        });
      }
    });
  }

  // switchAccount(callback)
  public static void switchAccount(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform switchAccount ....");
        FVPlatform.getInstance().switchAccount(new FVPlatformBase.CallbackListener(){
          @Override
          public void onComplete(String jsonResult) {
            Log.d(TAG, "switch account result: " + jsonResult);
            invokeLuaCallback(onComplete, jsonResult, true);
          }
        });
      }
    });
  }

  // guest_login(callback)
  public static void guestLogin(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform guestLogin ....");
        FVPlatform.getInstance().guestLogin(new FVPlatformBase.CallbackListener(){
          @Override
          public void onComplete(String jsonResult) {
            Log.d(TAG, "guest login result: " + jsonResult);
            invokeLuaCallback(onComplete, jsonResult, true);
          }
        });
      }
    });
  }

    // fvplatform login
  public static String isLoggedIn() {
    // Turns the boolean into the text "true" or "false" by concatenation; isFacebookLoggedIn and
    // isGuest follow the same pattern.
    return "" + FVPlatform.getInstance().isLoggedIn();
  }

  public static String isFacebookLoggedIn() {
    return "" + FVPlatform.getInstance().isFacebookLoggedIn();
  }

  public static String isGuest() {
    return "" + FVPlatform.getInstance().isGuest();
  }

  public static  String accountType() {
    return FVPlatform.getInstance().sessionSDK();
  }

  public static String getSession() {
    return FVPlatform.getInstance().getFVSession();
  }

  /**
   * Unlike most actions here, this runs directly on the caller's thread rather than being posted
   * to the UI thread.
   */
  public static void updateGameData (
      final String appUserId,
    final String appUserName,
    final String zoneId,
    final String zoneName,
    final String roleLevel) {
    // Both strings must be decimal integers, otherwise NumberFormatException is thrown before the
    // alias is set or the platform is updated.
    int iZoneId = Integer.parseInt(zoneId);
    int iRoleLevel = Integer.parseInt(roleLevel);

    // The push alias joins zone and user; zone "3" and user "1001" give "3-1001".
    final String alias = zoneId + "-" + appUserId ;
    JPushInterface.setAlias(Coglua.getContext(),alias,new TagAliasCallback(){

      @Override
      public void gotResult(int retCode, String msg, Set<String> tags) {
        // The alias result is only logged, and the platform update below does not wait for it.
        Log.i(TAG,"set jpush alias result: "+retCode+", msg: "+msg);
      }

    });

    FVPlatform.getInstance().updateGameData(
            appUserId,
            appUserName,
            iZoneId,
            zoneName,
            iRoleLevel);
  }

  public static void purchase (
      final String productId,
      final String productName,
      final String price,
      final String currency,
      final String count,
      final String orderId,
      final String zoneId,
      final int onComplete) {
    // Price must be a whole-unit integer string: "6" becomes 600 cents, while "6.99" throws
    // NumberFormatException on the calling thread before anything is posted.
    final int priceInCent = Integer.parseInt(price) * 100;
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FVPlatform.getInstance().purchase(
                productId,
                productName,
                orderId,
                priceInCent,
                new FVPlatformBase.CallbackListener(){
                  @Override
                  public void onComplete(String jsonResult) {
                    Log.d(TAG, "purchase result: " + jsonResult);
                    // Ad tracking happens only when the result says success; a parse error or
                    // missing key is printed and tracking is skipped, but Lua still receives the
                    // raw JSON either way.
                    try {
                      JSONObject result = new JSONObject(jsonResult);
                      boolean success = result.getBoolean("success");
                      if (success){
                        // Tracking uses the price, item name and currency reported in the result,
                        // not this method's own arguments.
                        double price = result.getDouble("price");
                        String itemName = result.getString("item_name");
                        String currency = result.getString("currency");
                        SdkController.getInstance().advertiserTrackPayment(itemName, price, currency);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    invokeLuaCallback(onComplete, jsonResult, true);
                  }
                });
      }
    });

  }

  public static void showToolbar() {
    // Toolbar calls are posted to the UI thread and report no result back to Lua.
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform showToolbar ....");
        FVPlatform.getInstance().showToolbar();
      }
    });
  }

  public static void hideToolbar() {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform hideToolbar ....");
        FVPlatform.getInstance().hideToolbar();
      }
    });
  }

  public static void exit() {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform exit ....");
        // The shutdown steps are handed to the platform's exitGame instead of being run directly;
        // platform onDestroy is called before Coglua.exit.
        FVPlatform.getInstance().exitGame(new Runnable() {
          @Override
          public void run() {
            FVPlatform.getInstance().onDestroy();
            Coglua.exit();
          }
        });
      }
    });
  }

  // fvplatform facebook {
  public static void connectFacebook(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "calling fvplatform connectFacebook ....");
      }
    });
  }

  public static void fetchFacebookMyProfile(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public static void fetchFacebookMyFriends(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public static void fetchFacebookInvitableFriends(final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public static void sendFacebookRequest(final String requestParamInJson, final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public static void publishFacebookFeed(
    final String caption,
    final String name,
    final String linkUrl,
    final String description,
    final String pictureUrl,
    final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public static void sendFacebookAchievement(final String linkUrl, final int onComplete) {
    Coglua.context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
      }
    });
  }
  // } fvplatform facebook

  private static void invokeLuaCallback(final int luaFunId, final String param, final boolean shouldRelease) {
    Log.d(TAG, "invokeLuaCallback, luaFunId=" + luaFunId + ", param=" + param + ", shouldRelease=" + shouldRelease);
    // Callbacks from the platform may arrive on any thread; posting here means the Lua function is
    // always called on the GL thread.
    Coglua.context.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        // Ids of zero or below are logged as errors and nothing is called or released.
        if (luaFunId > 0) {
          Log.d(TAG, "calling CCLuaJavaBridge.callLuaFunctionWithString("+ luaFunId + ", " + param + ")");
          CCLuaJavaBridge.callLuaFunctionWithString(luaFunId, param);
          // Once released, the id must not be invoked again, so only one-shot callbacks pass true.
          if ( shouldRelease )   CCLuaJavaBridge.releaseLuaFunction(luaFunId);
        }
        else {
          Log.e(TAG, "invoke lua callback, invalid function id: " + luaFunId);
        }
      }
    });
  }
}
