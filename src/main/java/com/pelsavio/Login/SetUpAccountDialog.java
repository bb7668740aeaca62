/*
 * An activity shown as a dialog window that cannot be left with back or an outside touch; the user
 * signs in or creates an account from it. onCreate reads the stored OIDC tokens once, labels both
 * buttons with a bold line over a plain line, and sizes the window to 80% of the screen width.
 * Both buttons build a LoginOIDC fragment with 105 and auto action. Sign-in passes the cached
 * tokens, and account creation sets the create-account flag instead.
 */
package com.pelsavio.Login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.pelsavio.provider.OIDCToken;
import com.pelsavio.util.MoreDetailsUtil;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.R;

import java.util.List;

public class SetUpAccountDialog extends FragmentActivity {

    private static final String TAG = "SetUpAccountDialog";
    private List<OIDCToken> tokenList;

    public static final String DISMISS_SETUP_ACCOUNT_ACTION = "com.pelsavio.wifiprotection.setupaccount.finish";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_account_dialog);

        setFinishOnTouchOutside(false);

        // Read once here, and launchLoginPage passes this same list, so tokens stored while the
        // window is open are not seen.
        tokenList = SsoUtils.getOIDCTokenList(this);

        Button singInButton = findViewById(R.id.btn_sign_in);
        singInButton.setText(createBoldSpannable(R.string.setup_account_sign_in_first, R.string.setup_account_sign_in_second));
        singInButton.setOnClickListener((v) -> launchLoginPage());

        Button createAccountButton = findViewById(R.id.btn_create_account);
        createAccountButton.setText(createBoldSpannable(R.string.setup_account_create_an_account_first, R.string.setup_account_create_an_account_second));
        createAccountButton.setOnClickListener((v) ->
            new LoginOIDC.Builder(105)
                    .setAutoAction(true)
                    .setCreateAccount(true)
                    .build(getSupportFragmentManager()));

        findViewById(R.id.tv_help).setOnClickListener((v) -> MoreDetailsUtil.openMoreDetailsPage(this, "IAPTips", "IAPhelp"));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // For example, a 1080-pixel-wide screen gives (int)(1080 * 0.8) = 864 pixels, and the cast
        // drops any fraction. The height is left as the window already has it.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.8);
        attributes.width = dialogWidth;
        getWindow().setAttributes(attributes);
    }

    /**
     * Left empty so the back key does nothing and the window stays open.
     */
    @Override
    public void onBackPressed() {
    }

    private void launchLoginPage() {
        new LoginOIDC.Builder(105)
            .setAutoAction(true)
            .setIdTokens(tokenList)
            .build(getSupportFragmentManager());
    }

    /**
     * Puts the second string first, in bold, then a newline and the first string in normal weight.
     * For example, a first string "Sign in" and a second string "Have an account?" give a bold
     * "Have an account?" line above a plain "Sign in" line.
     */
    private SpannableStringBuilder createBoldSpannable(int firstStringId, int secondStringId) {
        String first = getString(firstStringId);
        String second = getString(secondStringId);

        SpannableStringBuilder builder = new SpannableStringBuilder(second + "\n" + first);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        // The bold range covers exactly second's characters and stops before the newline.
        builder.setSpan(span, 0, second.length(), 0);
        return builder;
    }

}
