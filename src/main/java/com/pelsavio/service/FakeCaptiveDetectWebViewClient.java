/*
 * Probes a Wi-Fi sign-in page loaded in a WebView to tell whether it accepts throwaway
 * credentials. On the first finished page, status NOT_SIGNED_IN, it injects a script that fills
 * the login form with dummy values and submits it; the script result moves status to success or
 * failure. The next finished page then decides: after a successful submit, a body with no
 * "password" text marks the network as fake captive, and the page is reported once per bssid using
 * a cache kept in preferences. status, the result flags and the callback are shared across these
 * asynchronous steps, so the outcome depends on successive onPageFinished calls.
 */
package com.pelsavio.service;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.util.HashSet;

public class FakeCaptiveDetectWebViewClient extends WebViewClient {
  private static final String TAG = "FakeCaptiveDetectWebViewClient";
  private static final String TEST_FAKE_CAPTIVE_TYPE1 =
      "(function(){" +
      "   var inputs = document.getElementsByTagName('input');" +
      "   for(var i=0; i<inputs.length; i++){" +
      "       if(inputs[i].getAttribute('type')=='password'){" +
      "           document.getElementById('username').value='';" +
      "           document.getElementById('password').value=' ';" +
      "           document.getElementById('loginBtn').click();" +
      "           return 1;" +
      "       }" +
      "   }" +
      "   return 0;" +
      "})();";
  /**
   * Returns 1 when a password input exists, after filling the user and password fields and
   * clicking the first button; returns 0 when there is no password input.
   */
  private static final String TEST_FAKE_CAPTIVE_TYPE2 =
      "(function(){" +
      "   var inputs = document.getElementsByTagName('input');" +
      "   for(var i=0; i<inputs.length; i++){" +
      "       if(inputs[i].getAttribute('type')=='password'){" +
      "           document.getElementById('user').value='test';" +
      "           document.getElementsByName('password')[0].value=' ';" +
      "           document.getElementsByTagName('button')[0].click();" +
      "           return 1;" +
      "       }" +
      "   }" +
      "   return 0;" +
      "})();";
  /**
   * Advances once per probe and is never reset here, so each instance handles a single check.
   */
  private Status status = Status.NOT_SIGNED_IN;
  /**
   * A no-op default lets onComplete be called even if no callback was set.
   */
  private OnCheckCompleteCallback callback = new OnCheckCompleteCallback() {
    @Override
    public void onComplete(boolean isFakeCaptive) {
    }
  };
  /**
   * Public flags that a caller can poll; isResultReady turns true once isFakeCaptive holds a final
   * answer.
   */
  public boolean isResultReady = false;
  public boolean isFakeCaptive = false;
  /**
   * Set by the caller; bssid is the cache key and both are sent with the report.
   */
  public String ssid;
  public String bssid;

  enum Status {
    NOT_SIGNED_IN,
    TEST_SIGNED_IN_SUCCESS,
    TEST_SIGNED_IN_FAILED,
  }
  public void setCheckFakeCaptiveCallback(OnCheckCompleteCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    Log.d(TAG, "URL = " + view.getUrl());
    Log.d(TAG, "Title = " + view.getTitle());
    Log.d(TAG, "status : " + status);

    switch (status) {
      case NOT_SIGNED_IN: {
        //check if this URL is hotspot sign in form
        view.evaluateJavascript(TEST_FAKE_CAPTIVE_TYPE2, new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            Log.d(TAG, "evaluateJavascript result = " + value);
            // "1" means the form was found and submitted, so the next page load takes the success
            // branch; any other result ends the check at once as not fake.
            if(value != null && value.equalsIgnoreCase("1")) {
              Log.d(TAG, "sign in sucess");
              status = Status.TEST_SIGNED_IN_SUCCESS;
            } else {
              Log.d(TAG, "sign in failed");
              status = Status.TEST_SIGNED_IN_FAILED;
              isResultReady = true;
              callback.onComplete(false);
            }
          }
        });
      }
      break;
      case TEST_SIGNED_IN_SUCCESS: {
        //check if fake captive Wi-Fi
        view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            Log.d(TAG, "evaluateJavascript result = " + value);
            isResultReady = true;
            // If the page shown after the dummy submit no longer mentions "password", the portal
            // accepted the login, which marks it fake captive.
            if(!value.contains("password")) {
              Log.d(TAG, "is fake captive Wi-Fi");
              isFakeCaptive = true;
            } else {
              Log.d(TAG, "is not fake captive Wi-Fi");
              isFakeCaptive = false;
            }
            HashSet<String> cacheFakeCaptiveResult = (HashSet<String>) PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getCacheFakeCaptiveResult();
            // Reporting needs non-empty HTML, a non-empty bssid and a bssid not yet in the cache;
            // the else branches only log which condition stopped it.
            if (!value.isEmpty() && bssid != null && !bssid.isEmpty()) {
              if (cacheFakeCaptiveResult.contains(bssid) != true){ //bssid is not in cacheFakeCaptiveResult
                if (Global.get(AppKeys.KeyAppContext) != null){
                  Log.d(TAG, "add ssid :" + bssid + " to cache");
                  cacheFakeCaptiveResult.add(bssid);
                  // The cache is saved only when an app context exists, yet the report below is
                  // still sent without one.
                  PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setCacheFakeCaptiveResult(cacheFakeCaptiveResult);
                }
                Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface(value, ssid, bssid, isFakeCaptive);
              } else {
                Log.d(TAG, "bssid :" + bssid + " in cache, skip reporting it.");
              }
            } else if(value.isEmpty()) {
                Log.d(TAG, "skip reporting with empty html");
            } else if(bssid == null) {
                Log.d(TAG, "skip reporting with null bssid");
            } else {
                Log.d(TAG, "skip reporting with empty bssid");
            }
            // Fires whether or not the page was reported.
            callback.onComplete(isFakeCaptive);
          }
        });
      }
      break;
      case TEST_SIGNED_IN_FAILED: {
        Log.d(TAG, "Cannot find sign in pattern");
        isFakeCaptive = false;
        isResultReady = true;
        // The connectivity-check page carries no portal content, so only other pages are reported,
        // always as not fake.
        if (url != null && !url.equalsIgnoreCase("http://connectivitycheck.gstatic.com/generate_204")) {
            view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value) {
                Log.d(TAG, "evaluateJavascript result = " + value);
                Utils.feedbackCaptiveWiFiToFunctionsWithNetworkInterface(value, ssid, bssid, isFakeCaptive);
              }
            });
        }
        // Fires immediately, before the asynchronous HTML read above returns.
        callback.onComplete(false);
      }
      break;
      default: {
        Log.d(TAG, "unknown status : " + status);
      }
      break;
    }
  }

  /**
   * The recommendUsingVPN argument receives the isFakeCaptive result.
   */
  public interface OnCheckCompleteCallback{
    public void onComplete(boolean recommendUsingVPN);
  }
}
