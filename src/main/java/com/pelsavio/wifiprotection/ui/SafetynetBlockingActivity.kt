/*
 * Shows the account and activation code passed in the intent, and opens fixed product pages in a
 * browser from three buttons. On each resume except the first, it asks SafetyNetHelper for the
 * current mode and observes the returned LiveData. The observer is attached in onResume and
 * detached in onPause and onDestroy. A result either keeps the screen, starts an automatic OIDC
 * login, or hands email and license to ExtendProtection and closes this screen.
 */
package com.pelsavio.wifiprotection.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.pelsavio.Login.LoginOIDC
import com.pelsavio.mainui.ExtendProtection
import com.pelsavio.util.Log
import com.pelsavio.util.SsoUtils
import com.pelsavio.wifiprotection.us.R
import com.pelsavio.wifiprotection.utils.SafetyNetHelper

class SafetynetBlockingActivity : AppCompatActivity() {
    private val TAG : String = "SafetynetBlockingActivity"

    /**
     * Every id here is wired in setupButtonClickListeners, so each must exist in this activity's
     * layout.
     */
    private val buttonUrlMap = mapOf(
        R.id.btnVBM to "https://link.vendor.example/events/landing-page?product_id=4bf1b&source=hub_page&platform=android&locale=ja-jp",
        R.id.btnIDP to "https://link.vendor.example/events/landing-page?product_id=c374f&source=hub_page&platform=android&locale=ja-jp",
        R.id.btnTMC to "https://link.vendor.example/events/landing-page?product_id=4cc29&source=hub_page&platform=android&locale=ja-jp"
    )

    /**
     * Set once a result asks for auto login, so later resumes start no new check while the login
     * runs.
     */
    private var finishCheck = false
    /**
     * True only until the first onResume, which skips the check right after creation.
     */
    private var firstEnter = true
    /**
     * Built in onCreate, attached to each new LiveData from onResume, and cleared in onDestroy.
     */
    private var _observer: Observer<SafetyNetHelper.SafetyNetCheckResult>? = null
    /**
     * Replaced by a fresh LiveData each time a check runs.
     */
    private var safetyNetLiveData: LiveData<SafetyNetHelper.SafetyNetCheckResult>? = null
    /**
     * Read from the launching intent; may stay null, and is forwarded to ExtendProtection.
     */
    private var email : String? = null
    private var license : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_safetynet_blocking)
        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)
            insets
        }

        val accountText = findViewById<TextView>(R.id.tv_account)
        val licenseText = findViewById<TextView>(R.id.tv_license)

        intent?.let {
            email = intent.getStringExtra("email")
            license = intent.getStringExtra("license")
        }
        accountText.text = getString(R.string.safetynet_account_id, email)
        licenseText.text = getString(R.string.safetynet_activation_code, license)

        setupButtonClickListeners()

        // Safety net mode is tested before auto login, so a result with both flags keeps the
        // screen open.
        _observer = Observer { result ->
            Log.d(TAG, "CheckSafetyNetMode succeed, result = ${result.info}")
            when{
                result.isSafetyNetMode -> {
                    Log.d(TAG, "Stay SafetyNet")
                }
                result.isAutoLogin -> {
                    Log.d(TAG, "Quit SafetyNet with auto login")
                    // Set before the login starts, so returning to this screen does not trigger
                    // another check.
                    finishCheck = true
                    autoLoginSafetyNet()
                }
                else -> {
                    Log.d(TAG, "Quit SafetyNet without auto login")
                    val intent = Intent(this, ExtendProtection::class.java)
                    intent.putExtra("email", email)
                    intent.putExtra("license", license)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (firstEnter || finishCheck) {
            firstEnter = false
            return
        }
        Log.d(TAG, "onResume")
        // Each qualifying resume requests a new result; the previous LiveData was detached in
        // onPause.
        safetyNetLiveData = SafetyNetHelper.checkSafetyNetMode(this)
        _observer?.let { observer ->
            safetyNetLiveData?.observe(this, observer)
        }
    }

    override fun onPause() {
        super.onPause()
    Log.d(TAG, "onResume")
        // Any failure while detaching is logged, not rethrown.
        try {
            _observer?.let { observer ->
                safetyNetLiveData?.removeObserver(observer)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error removing observer: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the observer and drops both references, so nothing here outlives the activity.
        _observer?.let { observer ->
            safetyNetLiveData?.removeObserver(observer)
        }
        _observer = null
        safetyNetLiveData = null
    }

    private fun autoLoginSafetyNet() {
        val tokenList = SsoUtils.getOIDCTokenList(this)
        val clientToken = SsoUtils.getClientToken(this)

        // Builds an automatic login from the stored OIDC tokens and client token, shown through
        // the support fragment manager.
        LoginOIDC.Builder(119)
            .setIdTokens(tokenList)
            .setClientToken(clientToken)
            .setAutoAction(true)
            .build(supportFragmentManager)
    }

    private fun setupButtonClickListeners() {
        for ((buttonId, url) in buttonUrlMap) {
            findViewById<Button>(buttonId).setOnClickListener {
                openUrl(url)
            }
        }
    }

    private fun openUrl(url: String) {
        try {
            // Any failure, such as no app able to view the URL, is logged instead of crashing the
            // screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.e(TAG, "unable to open url $url", e)
        }
    }
}
