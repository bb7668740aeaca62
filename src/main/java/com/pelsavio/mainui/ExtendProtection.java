/*
 * Shows the subscription purchase page: it checks network and sign-in state, loads the SKU list,
 * lists the products in a RecyclerView and starts a purchase for the one picked. When online and
 * signed in (or signed in with a fake account) on a Play-market build, startBillingSupportCheck
 * registers billingHandler with ResponseHandler and initializes billing; the handler answers
 * message 10000 with refreshSKUs, which asks NetworkJobManager for all SKUs. The success broadcast
 * reaches mReceiver, which queries Play product details for those ids, joins them to the SKU
 * objects and fills SkuAdapter and the text views on the UI thread. Each failure path ends in
 * showError, which swaps the list for a store-unavailable panel whose retry button runs the check
 * again. The Buy button passes the adapter's selected row to onItemClick, which either buys here
 * when isOOT is set or hands the product to TMPWPMainActivity.
 */
package com.pelsavio.mainui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.pelsavio.Login.LoginOIDC;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.billing.ResponseHandler;
import com.pelsavio.ikb.IKBConst;
import com.pelsavio.ikb.SupportDetailLink;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.NetworkJobManager.skuObject;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.uicomponent.PWPToolbar;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity behind the purchase page. isOOT is fixed once in onCreate and then decides the Buy
 * button text, which extra broadcast actions are registered, the price footnote wording and
 * whether a purchase runs in this activity or in TMPWPMainActivity.
 */
public class ExtendProtection extends ToolbarActivity {
    /**
     * Toolbar color at the top of the scroll; the scroll listener keeps its RGB and only replaces
     * the alpha, and refreshSKUs restores it as is.
     */
    private static final int TOOLBAR_START_YELLOW = 0xfffffbd7;
    /**
     * Dialog ids for showDialog; onCreateDialog switches on these two values and returns null for
     * any other id.
     */
    private static final int SERVICE_UNAVAILABLE = 10030;
    private static final int LOCAL_INTENT_UNAVAILABLE = 10031;
    private static final String LOG_TAG = "ExtendProtection";
    public static final String RESULT_DATA_PRODUCTTYPE = "productType";
    public static final String RESULT_DATA_PRODUCTID = "productID";
    /**
     * Boolean intent extra that sets isOOT; when it is absent onCreate falls back to "trial or not
     * signed in".
     */
    public static final String EXTRA_OOT = "oot";
    /**
     * Static, so the last product passed to onItemClick stays readable from other classes after
     * this activity finishes.
     */
    public static ProductDetails userSelectedSku;
    private boolean isOOT = false;
    /**
     * Purchase-page show counter read from SharedFileControl at creation; it is only attached to
     * analytics events and passed on to the purchase calls.
     */
    private int showCount;
    /**
     * Scroll distance in pixels over which the toolbar fades from its full color to transparent.
     */
    private int maxGradientHeight;

    Group groupStoreUnavailable;
    NestedScrollView buyActivateScrollview;
    Button btnBuy;
    TextView tvBuyRenew;
    RelativeLayout rlBuyRenew;
    Button btnSignIn;
    private SkuAdapter mSkuAdapter;
    Button btnMoreSubs;
    TextView tvDescPlatformSupport;
    RecyclerView listSku;
    TextView tvSubscriptionDetailsText2;
    TextView tvCancelAnytime;
    TextView tvMoreOption;
    TextView tvEula;
    TextView tvPrivacy;
    PWPToolbar toolbar;
    NetworkJobManager mJobManager;
    LinearLayout jp_premium;
    /**
     * Six slots, but initData fills only the first two, one per premium row.
     */
    SkuItemHolder[] mSkuItemHolders = new SkuItemHolder[6];

    /*****************************GooglePlay Billing************************************/
    ProgressDialog mPDialog = null;

    /**
     * Receives billing status messages on the main thread after startBillingSupportCheck or
     * startOOTPurchase registers it with ResponseHandler.
     */
    @SuppressLint("HandlerLeak")
    private final Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.d(LOG_TAG, "receive message from billing handler " + what);
            switch (what) {
                // 10000 starts loading the SKU list; the fake-account log line only records which
                // sign-in kind is active.
                case 10000:
                    Log.d(LOG_TAG, "is login with fake account: " + mJobManager.isLoginWithFakeAccount());
                    refreshSKUs();
                    break;
                // billing errors
                case 10111:
                // These three codes share one path: showError without arguments, which reads the
                // code and message kept by BillingAgent.
                case 10222:
                case 10333:
                    showError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mJobManager = NetworkJobManager.getInstance(this);
        // With no extra, a trial user or a user who is not signed in gets the isOOT flow, for
        // example a signed-in paid user gets false.
        isOOT = getIntent().getBooleanExtra(EXTRA_OOT, mJobManager.isTrial() || !mJobManager.isLogin());
        showCount = SharedFileControl.getPurchaseShowCount();
        Log.d(LOG_TAG, "is in app purchase: " + mJobManager.getInAppPurchaseValue());

        // The layout must be set before any findViewById below; initToolbar also needs the toolbar
        // view from it.
        setContentView(R.layout.by_activate_page_5);
        initToolbar(R.id.toolbar);

        maxGradientHeight = getResources().getDimensionPixelSize(R.dimen.oot_max_gradient_height);

        EventHelper.getInstanse().sendScreenName(this, "IAP");

        listSku = findViewById(R.id.list_sku);
        mSkuAdapter = new SkuAdapter(this);
        listSku.setAdapter(mSkuAdapter);
        // A tap on a row only refreshes the price footnote; the purchase itself waits for the Buy
        // button.
        mSkuAdapter.setOnSkuItemClickListener(this::updatePrice);

        groupStoreUnavailable = findViewById(R.id.group_store_unavailable);
        toolbar = findViewById(R.id.toolbar);

        btnMoreSubs = findViewById(R.id.btn_more_subs);
        // Shows the rows past the first two, then hides itself since unfold only expands once.
        btnMoreSubs.setOnClickListener(v -> {
            mSkuAdapter.unfold();
            v.setVisibility(View.GONE);
        });

        btnBuy = findViewById(R.id.btn_buy);
        // Three labels: start free trial for isOOT, purchase for an unexpired full license,
        // otherwise resubscribe; changeUI2TMVersion can overwrite this later.
        btnBuy.setText(isOOT ? R.string.start_free_trial
                : LicenseManager.isUnexpiredFullLicense(this)
                    ? R.string.purchase : R.string.resubscribe);
        btnBuy.setOnClickListener(v -> {
            // getItem returns null when the selected index is past the list, for example before
            // any SKU has loaded, and then the tap does nothing.
            int position = mSkuAdapter.getSelectedPosition();
            skuObject sku = mSkuAdapter.getItem(position);
            if (sku != null) {
                onItemClick(sku);
            }
        });
        tvBuyRenew = findViewById(R.id.tv_buy_renew);
        rlBuyRenew = findViewById(R.id.rl_buy_renew);
        btnSignIn = findViewById(R.id.btn_sign_in);
        buyActivateScrollview = findViewById(R.id.buy_activate_scrollview);

        tvSubscriptionDetailsText2 = findViewById(R.id.tv_subscription_details_text2);
        tvCancelAnytime = findViewById(R.id.tv_cancel_anytime);

        tvMoreOption = findViewById(R.id.tv_more_option);
        tvMoreOption.setOnClickListener(v -> {
            tvMoreOption.setVisibility(View.GONE);
            listSku.setVisibility(View.VISIBLE);
        });

        // The privacy URL is built from the mapped UI language and the stored pid, so both are
        // read once here and captured by the click listener.
        String thisLang = LangMapping.getMapLang(getResources().getConfiguration().locale.toString());
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getApplicationContext());
        String pid = preferenceHelper.pid();

        tvEula = findViewById(R.id.tv_open_eula);
        tvEula.setMovementMethod(LinkMovementMethod.getInstance());
        String urlEULA = getString(R.string.eula_pdf_url);
        tvEula.setOnClickListener(v -> Utils.openURL(this, urlEULA));

        tvPrivacy = findViewById(R.id.tv_open_privacy);
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        String urlPriv = getString(R.string.url_eula_privacy, pid, thisLang);
        tvPrivacy.setOnClickListener(v -> Utils.openURL(this, urlPriv));


        // customUI and initData look up views, and registerListener sets listeners on views found
        // above, so these run after the lookups.
        customUI();
        initData();
        registerListener();

        // Three exits: no network shows the offline dialog, no real or fake sign-in shows the
        // service dialog, and only the remaining case registers the receiver and loads products.
        if (!Utils.isNetAvailable(this)) {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
        } else {
            if (!mJobManager.isLogin() && !mJobManager.isLoginWithFakeAccount()) {
                Log.d(LOG_TAG, "is not login or is not fake login");
                showDialog(SERVICE_UNAVAILABLE);

            } else {
                // The receiver goes up before billing starts, so the SKU broadcasts that follow
                // the billing check have a listener.
                registerReceiver();

                // Only Play-market builds (global or Japanese) query the store; other builds keep
                // the page and just relabel the buttons.
                if (GlobalConstraints.isfromGlobalmarket()
                        || GlobalConstraints.isIsfromjpandroidmarket()) {
                    startBillingSupportCheck();
                } else {
                    changeUI2TMVersion();
                }
            }
        }

        // The entry event is sent whatever branch was taken above, including when an error dialog
        // is shown.
        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", mJobManager.isTrial());
        bundle.putBoolean("oot", isOOT);
        bundle.putInt("show_count", showCount);
        EventHelper.getInstanse().sendEvent("EV_Purchase_EnterPage", bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to call even when registerReceiver never ran, since unregisterReceiver swallows the
        // exception.
        unregisterReceiver();
    }

    @Override
    public void onBackPressed() {
        // In the isOOT flow, leaving with Back still opens the main screen before the default
        // handling closes this page.
        if (isOOT) {
            Bundle bundle = new Bundle();
            bundle.putInt("show_count", showCount);
            EventHelper.getInstanse().sendEvent("EV_OOT_NotNowClick", bundle);
            startActivity(new Intent(this, TMPWPMainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Coming back from the login flow with the user signed in removes the sign-in button;
        // onResume does the same check.
        if (mJobManager.isLogin()) {
            btnSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * selectedPos must index skuObjects; it is stored before setSkuList so the first bind checks
     * that row, and the footnote is priced from that same entry.
     */
    private void setPurchaseItems(List<skuObject> skuObjects, boolean fullLicense, boolean tallScreen, int selectedPos) {
        rlBuyRenew.setVisibility(View.GONE);
        // On a short screen the "more" button stays visible because setSkuList shows at most two
        // rows there.
        btnMoreSubs.setVisibility(tallScreen ? View.GONE : View.VISIBLE);
        mSkuAdapter.selectedPos = selectedPos;
        mSkuAdapter.setSkuList(skuObjects, fullLicense, tallScreen);
        updatePrice(skuObjects.get(selectedPos));
    }

    private void updatePrice(skuObject sku) {
        // Chooses per-year text when license_unit is exactly "Y", per-month for every other value,
        // and fills in the price text from getPriceDesc.
        final String priceUnit = getString(
                TextUtils.equals("Y", sku.license_unit)
                    ? R.string.per_year : R.string.per_month,
                getPriceDesc(this, sku, GlobalConstraints.isJPBuild()));
        tvCancelAnytime.setText(isOOT ? getString(R.string.money_back_guarantee, priceUnit)
                : getString(R.string.you_can_cancel_anytime, priceUnit));
    }

    /**
     * Collects the child views of one premium row; the row is hidden until code later shows it.
     */
    private SkuItemHolder getSkuItemHolder(int resourceId) {
        SkuItemHolder holder = new SkuItemHolder();
        holder.mParent = findViewById(resourceId);
        holder.mRlBackground = holder.mParent.findViewById(R.id.rl_background);
        holder.mLlRecommended = holder.mParent.findViewById(R.id.ll_recommended);
        holder.mTvSkuTitle = holder.mParent.findViewById(R.id.tv_sku_name);
        holder.mTvSkuSubTitle = holder.mParent.findViewById(R.id.tv_sku_subtitile);
        holder.mTvPrice = holder.mParent.findViewById(R.id.tv_sku_price);
        holder.mTvPriceMonth = holder.mParent.findViewById(R.id.tv_month_price);

        holder.mParent.setVisibility(View.GONE);
        return holder;

    }

    private void customUI() {
        tvDescPlatformSupport = findViewById(R.id.desc_4_platform_support_global_only);

        // The platform-support text shows only outside the JP build; the JP build keeps the
        // layout's default visibility.
        if (!GlobalConstraints.isJPBuild()) {
            tvDescPlatformSupport.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        jp_premium = findViewById(R.id.jp_premium);
        mSkuItemHolders[0] = getSkuItemHolder(R.id.rl_prem_1);
        mSkuItemHolders[1] = getSkuItemHolder(R.id.rl_prem_2);
    }


    /**
     * Error state: hides the purchase content and the premium block, shows the store-unavailable
     * group and paints the toolbar white, which refreshSKUs later reverses.
     */
    private void update4InAppNotSupport() {
        rlBuyRenew.setVisibility(View.GONE);
        jp_premium.setVisibility(View.GONE);

        buyActivateScrollview.setVisibility(View.GONE);
        groupStoreUnavailable.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(Color.WHITE);
    }

    /**
     * Returns an empty string when Play details are missing, so rows and footnotes show no price
     * instead of failing.
     */
    private static String getPriceDesc(Context context, skuObject skuObj, boolean jp) {
        ProductDetails skuDetails = skuObj.sku_details;
        if (skuDetails == null) {
            Log.e("SkuDetails null");
            return "";
        }

        PriceInfo priceInfo = new PriceInfo(skuDetails);
        if (jp) {
            String currency = priceInfo.currencyCode;
            String priceValue;
            // Yen prices are rebuilt from micros with integer division, for example 2,980,000,000
            // micros gives "2980" plus two spaces and the yen label; other currencies keep Play's
            // formatted price.
            if (currency.equals("JPY")) {
                priceValue = String.valueOf(priceInfo.priceAmountMicros / 1000000) + "  " + context.getString(R.string.jp_yen);
            } else {
                priceValue = priceInfo.price;
            }

            // Every JP price, yen or not, ends with the tax-included label after one space.
            priceValue = priceValue + " " + context.getString(R.string.jp_tax_included);
            return priceValue;
        }

        return priceInfo.price;
    }

    /**
     * Gives a per-month price only for JP builds with Play details, a yearly unit and a currency;
     * every other case returns null.
     */
    private static String getMonthlyPriceDesc(Context context, skuObject skuObj) {
        if (GlobalConstraints.isJPBuild()) {
            if (skuObj.sku_details != null) {
                ProductDetails skuDetails = skuObj.sku_details;
                PriceInfo priceInfo = new PriceInfo(skuDetails);
                // Micros are truncated to whole units before dividing, for example 4,980,000,000
                // micros is 4980.
                int totalPrice = (int) (priceInfo.priceAmountMicros / 1000000);
                String currency = priceInfo.currencyCode;

                if (skuObj.license_unit.toUpperCase().equals("Y")) {
                    // license_period must parse to a positive integer; for example 4980 over a
                    // 1-year period gives 4980 / 12 = 415 after integer division, and 4800 over 2
                    // years gives 200.
                    totalPrice = totalPrice / (Integer.valueOf(skuObj.license_period) * 12);
                } else {
                    return null;
                }
                if (currency != null) {
                    if (currency.equals("JPY")) {
                        currency = context.getString(R.string.jp_yen);
                    }
                } else {
                    return null;
                }

                String priceDescription = String.format(context.getString(R.string.jp_monthly_price_desc), totalPrice + currency);
                return priceDescription;
            }
        }
        return null;
    }

    /**
     * Plain view bundle for one premium row, filled by getSkuItemHolder.
     */
    static class SkuItemHolder {
        View mParent;
        View mRlBackground;
        View mLlRecommended;
        TextView mTvSkuTitle;
        TextView mTvSkuSubTitle;
        TextView mTvPrice;
        TextView mTvPriceMonth;
    }

    /**
     * The sign-in event is sent first, so a tap counts even when there is no network.
     */
    private void goToLoginPage() {
        Bundle bundle = new Bundle();
        bundle.putInt("show_count", showCount);
        bundle.putBoolean("oot", isOOT);
        EventHelper.getInstanse().sendEvent("EV_Purchase_SignInClick", bundle);

        if (!Utils.isNetAvailable(this)) {
            showDialog(LOCAL_INTENT_UNAVAILABLE);
        } else {
            // The OIDC login is seeded with the stored client token and ID tokens and set to act
            // on its own; 106 is passed to the builder unchanged.
            String clientToken = SsoUtils.getClientToken(this);
            List<OIDCToken> idTokens = SsoUtils.getOIDCTokenList(this);
            // start oidc login
            new LoginOIDC.Builder(106).setIdTokens(idTokens).setClientToken(clientToken).setAutoAction(true).build(getSupportFragmentManager());
        }
    }

    private void onItemClick(skuObject skuObj) {
        Log.d(LOG_TAG, "onItemClick " + skuObj.channel_sku_id + ", " + skuObj.sku_details);
        // A SKU without Play details cannot be bought, so the tap is ignored without an event.
        if (skuObj.sku_details == null) return;
        userSelectedSku = skuObj.sku_details;
        // The trial flag is copied to the application before the purchase starts, so code reading
        // it later sees the state at the moment of the tap.
        TMPWPApplication.isTrail = mJobManager.isTrial();
        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", mJobManager.isTrial());
        bundle.putString("sku_id", skuObj.sku_details.getProductId());
        bundle.putString("sku_name", skuObj.sku_details.getDescription());
        bundle.putBoolean("oot", isOOT);
        bundle.putInt("show_count", showCount);

        EventHelper.getInstanse().sendEvent("EV_Purchase_SkuClick", bundle);
        new TelemetryCollector.ParamBuilder(this, "purchase", "iap_start").setBasicInfo().send();
        // The event and telemetry go out before the purchase flow, so they are recorded even if
        // the purchase fails.
        startGCPurchase(skuObj.sku_details);
    }

    private void registerListener() {

        btnSignIn.setOnClickListener(view -> goToLoginPage());

        rlBuyRenew.setOnClickListener(v -> {
            // A user who is not signed in is sent to login first; a signed-in user goes to the
            // license extension page.
            if (!mJobManager.isLogin()) {
                Log.d(LOG_TAG, "User need sign for buy now");
                goToLoginPage();
            } else {
                Intent intent = new Intent();
                intent.setClass(this, LicenseExtend.class);
                startActivity(intent);
            }
        });

        buyActivateScrollview.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Alpha falls from 255 at the top to 0 at maxGradientHeight; for example with a height
            // of 200, scrollY 50 gives (1 - 0.25) * 255 = 191, and scrollY 300 comes out negative
            // and is clamped to 0.
            int alpha = (int) ((1 - scrollY * 1.0f / maxGradientHeight) * 255);
            if (alpha > 255) {
                alpha = 255;
            } else if (alpha < 0) {
                alpha = 0;
            }
            toolbar.setBackgroundColor(ColorUtils.setAlphaComponent(TOOLBAR_START_YELLOW, alpha));
        });

        // Retry reruns the whole billing check, which on success clears the error panel through
        // refreshSKUs.
        findViewById(R.id.btn_retry).setOnClickListener((v) -> startBillingSupportCheck());

    }

    private void startGCPurchase(ProductDetails productDetails) {
        Log.d(LOG_TAG, "startGCPurchase isOOT " + isOOT + ", " + productDetails.getName());
        // isOOT purchases run here; otherwise the main screen is brought forward and does the
        // purchase.
        if (isOOT) {
            startOOTPurchase(productDetails);
        } else {
            Intent intent = new Intent(this, TMPWPMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("from_page", 104);
            startActivity(intent);
            // The 500 ms delay lets the started activity come up before its instance is looked up;
            // if it is still null only a log line is written and no purchase starts.
            billingHandler.postDelayed(() -> {
                TMPWPMainActivity mainActivity = TMPWPMainActivity.getInstance();
                if (mainActivity != null) {
                    mainActivity.startGCProcess(productDetails, showCount);
                } else {
                    Log.d(LOG_TAG, "MainUI instance is null");
                }
            }, 500);
            // This page closes at once, while the delayed call still runs because it is posted to
            // the handler and not tied to the page.
            finish();
        }
    }

    /**
     * Holds the views of one sku_item row; mTextRecommend is looked up by the ll_recommended id
     * and used as a TextView.
     */
    private static class SkuVH extends RecyclerView.ViewHolder {
        ViewGroup mViewBorder;
        TextView mTextSkuName;
        TextView mTextSkuSubtitle;
        TextView mTextRecommend;
        TextView mTextPrice;
        TextView mTextPriceMonth;
        CheckBox mCheckBox;

        public SkuVH(@NonNull View itemView) {
            super(itemView);
            mTextSkuName = itemView.findViewById(R.id.tv_sku_name);
            mTextSkuSubtitle = itemView.findViewById(R.id.tv_sku_subtitile);
            mTextPrice = itemView.findViewById(R.id.tv_sku_price);
            mTextPriceMonth = itemView.findViewById(R.id.tv_month_price);
            mViewBorder = itemView.findViewById(R.id.rl_background);
            mTextRecommend = itemView.findViewById(R.id.ll_recommended);
            mCheckBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Lists the SKUs and tracks one selected row. setSkuList filters the input and decides how
     * many rows show, unfold shows the rest, and a row tap moves the selection and reports the new
     * SKU to the listener.
     */
    private static class SkuAdapter extends RecyclerView.Adapter<SkuVH> {

        private final List<skuObject> skuList = new ArrayList<>();
        /**
         * Number of rows reported to the RecyclerView, which can be fewer than skuList holds until
         * unfold runs.
         */
        private int visibleItems = 2;
        private int selectedPos = 0;
        private OnSkuItemClickListener onSkuItemClickListener;
        private final Context context;
        private boolean isFullLicense;
        /**
         * Read from PreferenceHelper on each setSkuList; when false no row shows the recommended
         * tag.
         */
        private boolean isGreenTagEnabled;

        public SkuAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public SkuVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SkuVH(inflater.inflate(R.layout.sku_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SkuVH holder, @SuppressLint("RecyclerView") int position) {
            skuObject skuObj = skuList.get(position);
            holder.mCheckBox.setChecked(position == selectedPos);
            // The tag is hidden first so a recycled row does not keep an earlier row's tag; the
            // rules below turn it back on.
            holder.mTextRecommend.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> {

                // The old row is rebound through notifyItemChanged, which unchecks it, while the
                // tapped row's checkbox is flipped directly instead of rebound.
                int lastSelectedPos = selectedPos;
                // The position is read at tap time, not from the bind-time position, so it stays
                // right after inserts from unfold.
                selectedPos = holder.getAdapterPosition();
                notifyItemChanged(lastSelectedPos);
                holder.mCheckBox.toggle();
                if (this.onSkuItemClickListener != null) {
                    this.onSkuItemClickListener.onItemClick(skuList.get(selectedPos));
                }
            });

            // JP build: a row is shown only for the known yearly, two-year or monthly ids that
            // match the license state, and any other row is hidden by setting its view to GONE.
            if (GlobalConstraints.isJPBuild()) {
                String title;
                boolean showSkuItem = true;
                boolean av2SubtitleOn = false;
                holder.mTextPrice.setText(getPriceDesc(context, skuObj, true));
                if (skuObj.license_unit.equals("Y")) {
                    if (skuObj.license_period.equals("1")) {
                        title = context.getString(R.string.buy_activate_activity_iap_title_1_year);
                        holder.mTextSkuName.setText(title);
                        // The auto-renewing yearly id always shows, with a monthly price and the
                        // subscription subtitle.
                        if (skuObj.channel_sku_id.equals("wvmoan_jp_gp_aryearly")) {
                            holder.mTextPriceMonth.setText(getMonthlyPriceDesc(context, skuObj));
                            holder.mTextPriceMonth.setVisibility(View.VISIBLE);
                            av2SubtitleOn = true;
                        } else {
                            // With a full license only the 1-year renewal id shows; without one
                            // only the new 1-year id shows.
                            if (isFullLicense) {
                                if (skuObj.channel_sku_id.equals("wvmoan_jp_gp_renew_1yr")) {
                                    holder.mTextPriceMonth.setText(getMonthlyPriceDesc(context, skuObj));
                                    holder.mTextPriceMonth.setVisibility(View.VISIBLE);
                                } else {
                                    showSkuItem = false;
                                }
                            } else {
                                showSkuItem = skuObj.channel_sku_id.equals("wvmoan_jp_gp_1yr");
                                if (showSkuItem) {
                                    holder.mTextPriceMonth.setText(getMonthlyPriceDesc(context, skuObj));
                                    holder.mTextPriceMonth.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else if (skuObj.license_period.equals("2")) {
                        // Two-year rows follow the same split: the renewal id for a full license,
                        // the new id otherwise, and both can carry the recommended tag.
                        if (isFullLicense) {
                            if (skuObj.channel_sku_id.equals("wvmoan_jp_gp_renew_2yr")) {
                                holder.mTextRecommend.setVisibility(isGreenTagEnabled ? View.VISIBLE : View.GONE);
                                title = context.getString(R.string.buy_activate_activity_iap_title_renew_2_year);
                                holder.mTextSkuName.setText(title);
                                holder.mTextPriceMonth.setText(getMonthlyPriceDesc(context, skuObj));
                                holder.mTextPriceMonth.setVisibility(View.VISIBLE);
                                holder.mTextRecommend.setVisibility(isGreenTagEnabled ? View.VISIBLE : View.GONE);
                            } else {
                                showSkuItem = false;
                            }
                        } else {
                            showSkuItem = skuObj.channel_sku_id.equals("wvmoan_jp_gp_2yr");
                            if (showSkuItem) {
                                holder.mTextRecommend.setVisibility(isGreenTagEnabled ? View.VISIBLE : View.GONE);
                                title = context.getString(R.string.buy_activate_activity_iap_title_2_year);
                                holder.mTextSkuName.setText(title);
                                holder.mTextPriceMonth.setText(getMonthlyPriceDesc(context, skuObj));
                                holder.mTextPriceMonth.setVisibility(View.VISIBLE);
                                holder.mTextRecommend.setVisibility(isGreenTagEnabled ? View.VISIBLE : View.GONE);
                            }
                        }
                    } else {
                        showSkuItem = false;
                    }
                } else if (skuObj.license_unit.equals("M")) {
                    if (skuObj.channel_sku_id.equals("wvmoan_jp_gp_armonthly")) {
                        title = context.getString(R.string.buy_activate_activity_iap_title_monthly);
                        holder.mTextSkuName.setText(title);
                        holder.mTextPriceMonth.setVisibility(View.GONE);
                        av2SubtitleOn = true;
                    } else {
                        showSkuItem = false;
                    }
                } else {
                    showSkuItem = false;
                }

                holder.itemView.setVisibility(showSkuItem ? View.VISIBLE : View.GONE);

                // The subtitle is set INVISIBLE rather than GONE when off, so it still takes its
                // space in the row.
                if (av2SubtitleOn) {
                    String subTitle = context.getString(R.string.buy_activate_activity_iap_subtitle_subscription);
                    holder.mTextSkuSubtitle.setText(subTitle);
                    holder.mTextSkuSubtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.mTextSkuSubtitle.setText("");
                    holder.mTextSkuSubtitle.setVisibility(View.INVISIBLE);
                }

            } else { // Global build
                // Global build: the title comes from the seat count, covering 1, 2, 4, 5, 6 and 10
                // seats, and other counts leave the title text as it is.
                if (skuObj.max_seats == 1) { //1s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_1);
                } else if (skuObj.max_seats == 2) { //2s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_2);
                } else if (skuObj.max_seats == 4) { //4s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_4);
                } else if (skuObj.max_seats == 5) { //5s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_5);
                } else if (skuObj.max_seats == 6) { //6s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_6);
                } else if (skuObj.max_seats == 10) { //10s
                    holder.mTextSkuName.setText(R.string.buy_activate_activity_iap_purchase_plan_title_10);
                }
                // Global rows never show the per-month breakdown and always use Play's formatted
                // price.
                holder.mTextPrice.setText(getPriceDesc(context, skuObj, false));
                holder.mTextPriceMonth.setVisibility(View.GONE);
                if (skuObj.license_unit.equals("Y")) { //subscription, yearly
                    holder.mTextSkuSubtitle.setText(R.string.buy_activate_activity_iap_purchase_plan_subtitle_yearly_auto);
                } else if (skuObj.license_unit.equals("M")) { //subscription, monthly
                    holder.mTextSkuSubtitle.setText(R.string.buy_activate_activity_iap_purchase_plan_subtitle_monthly_auto);
                }
                // With a full license every yearly row can carry the tag; without one only the
                // yearly 5-seat row can, in both cases only when the green tag is enabled.
                if (isFullLicense) {
                    if (skuObj.license_unit.equals("Y")) {
                        holder.mTextRecommend.setVisibility(isGreenTagEnabled? View.VISIBLE: View.GONE);
                    }
                } else if (skuObj.max_seats == 5 && skuObj.license_unit.equals("Y")) {
                    holder.mTextRecommend.setVisibility(isGreenTagEnabled? View.VISIBLE: View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // An empty list reports zero even though visibleItems starts at 2.
            return skuList.isEmpty() ? 0 : visibleItems;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setSkuList(List<skuObject> skuList, boolean completeSet, boolean tallScreen) {
            this.isFullLicense = completeSet;
            isGreenTagEnabled = PreferenceHelper.getInstance(context).isGreenTagEnable();
            this.skuList.clear();
            if (GlobalConstraints.isJPBuild()) {
                for (skuObject skuObject : skuList) {
                    boolean filtered;
                    switch (skuObject.channel_sku_id) {
                        case "wvmoan_jp_gp_renew_1yr":
                        case "wvmoan_jp_gp_renew_2yr":
                            filtered = !completeSet;
                            break;
                        case "wvmoan_jp_gp_1yr":
                        case "wvmoan_jp_gp_2yr":
                            filtered = completeSet;
                            break;
                        default:
                            filtered = false;
                    }
                    if (!filtered) {
                        Log.d(LOG_TAG, "setSkuList JP build add " + skuObject.channel_sku_id);
                        this.skuList.add(skuObject);
                    }
                }
            } else {
                Log.d(LOG_TAG, "setSkuList Global build add all");
                this.skuList.addAll(skuList);
            }
            Log.d(LOG_TAG, "setSkuList skuList size " + this.skuList.size());
            int total = this.skuList.size();
            // A tall screen shows every row; otherwise at most two, for example 5 filtered SKUs
            // show 2 until unfold.
            this.visibleItems = tallScreen ? total : Math.min(total, 2);
            // A full refresh is needed because both the list and the row count may have changed.
            this.notifyDataSetChanged();
        }

        public void unfold() {
            // Runs only while fewer than 3 rows are visible; for example 2 of 5 sets visibleItems
            // to 5 and reports 3 rows inserted at position 2.
            if (this.visibleItems < 3) {
                int lastVisibleIndex = this.visibleItems;
                this.visibleItems = this.skuList.size();
                this.notifyItemRangeInserted(lastVisibleIndex, this.skuList.size() - lastVisibleIndex);
            }
        }

        public skuObject getItem(int position) {
            // Positions past the list return null, so callers must check; negative positions are
            // not checked here.
            if (position >= skuList.size()) {
                return null;
            }
            return skuList.get(position);
        }

        public int getSelectedPosition() {
            return selectedPos;
        }

        public void setOnSkuItemClickListener(OnSkuItemClickListener listener) {
            this.onSkuItemClickListener = listener;
        }
    }


    private interface OnSkuItemClickListener {
        void onItemClick(skuObject skuObj);
    }

    /**
     * Pulls one currency, formatted price and micros value out of Play ProductDetails; fields stay
     * "" and 0 when nothing fits.
     */
    private static class PriceInfo {
        String currencyCode = "";
        String price = "";
        long priceAmountMicros = 0;

        PriceInfo(ProductDetails sku) {
            // One-time products read their single offer; a null offer leaves the defaults.
            if (TextUtils.equals(BillingClient.ProductType.INAPP, sku.getProductType())) {
                ProductDetails.OneTimePurchaseOfferDetails details = sku.getOneTimePurchaseOfferDetails();
                if (details != null) {
                    currencyCode = details.getPriceCurrencyCode();
                    price = details.getFormattedPrice();
                    priceAmountMicros = details.getPriceAmountMicros();
                }
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = sku.getSubscriptionOfferDetails();
                if (offerDetailsList == null || offerDetailsList.isEmpty()) {
                    return;
                }
                // Only the first subscription offer is read; other offers are not looked at.
                ProductDetails.SubscriptionOfferDetails details = offerDetailsList.get(0);
                ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                if (pricingPhaseList.isEmpty()) {
                    return;
                }
                // Weekly (P1W) phases are skipped and the first other phase wins; for example
                // phases [P1W, P1Y] take the P1Y price, and an all-weekly list leaves the
                // defaults.
                for (int i = 0; i < pricingPhaseList.size(); i++) {
                    ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(i);
                    if (TextUtils.equals("P1W", pricingPhase.getBillingPeriod())) {
                        continue;
                    }
                    currencyCode = pricingPhase.getPriceCurrencyCode();
                    price = pricingPhase.getFormattedPrice();
                    priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    break;
                }
            }
        }

    }

    /**
     * Handles the SKU list results and, for isOOT pages, the broadcasts that close this page; it
     * may run while billing work is still in progress.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String strAction = intent.getAction();
            Log.d(LOG_TAG, "receive action " + strAction);

            if ("com.pelsavio.GetAllSKUsRequest.succ".equals(strAction)) {
                // A missing job result is dropped silently.
                JobResult result = JobResult.getJobResult(intent.getExtras());
                if (result == null) {
                    return;
                }
                skuObject[] skuObjects = (skuObject[]) result.result;
                // An empty or missing SKU array is reported as error code -2 and shows the
                // store-unavailable panel.
                if (skuObjects == null || skuObjects.length == 0) {
                    Log.d(LOG_TAG, "get product info is null, then changeUI2TMVersion");
                    showError(-2, "sku list is empty");
                } else {
                    List<String> skuIds = new ArrayList<>();
                    for (skuObject skuObj : skuObjects) {
                        skuIds.add(skuObj.channel_sku_id);
                    }
                    // The SKU ids from the server are sent to Play for details; the callback below
                    // may run off the main thread, so UI work is posted back later.
                    BillingAgent.queryProductDetails(skuIds, GlobalConstraints.isJPBuild(), (responseCode, skuDetailsList) -> {
                        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            showError(responseCode.getResponseCode(), "queryDetailedSkyInfo fail");
                        } else {
                            Log.d(LOG_TAG, "skuInfo skuDetails.size  " + skuDetailsList.size());
                            final List<skuObject> skuObjectList = new ArrayList<>(Arrays.asList(skuObjects));
                            StringBuilder entireDesc = new StringBuilder();
                            // Keyed by product id so each server SKU can find its Play details by
                            // channel_sku_id.
                            ArrayMap<String, ProductDetails> productDetailsMap = new ArrayMap<>();
                            for (ProductDetails skuDetails : skuDetailsList) {
                                Log.d(LOG_TAG, "skuInfo skuDetails sku " + skuDetails.getProductId());
                                Log.d(LOG_TAG, "skuInfo skuDetails sku " + skuDetails.getName());
                                Log.d(LOG_TAG, "skuInfo skuDetails sku " + skuDetails.getDescription());
                                productDetailsMap.put(skuDetails.getProductId(), skuDetails);
                            }

                            if (skuObjectList.isEmpty()) {
                                billingHandler.sendEmptyMessage(10333);
                            } else {
                                boolean isFullLicense = LicenseManager.isFullLicense(mJobManager);
                                int itemPos = 0;
                                for (int i = 0; i < skuObjectList.size(); i++) {
                                    skuObject skuObj = skuObjectList.get(i);
                                    // SKUs with no matching Play product keep their previous
                                    // sku_details; getPriceDesc gives them an empty price.
                                    if (productDetailsMap.containsKey(skuObj.channel_sku_id)) {
                                        skuObj.sku_details = productDetailsMap.get(skuObj.channel_sku_id);
                                    }

                                    entireDesc.append("\n");
                                    Boolean isJP = GlobalConstraints.isJPBuild();

                                    // JP entries use Play's name and description when details
                                    // exist, else the server's sku_name; global entries use the
                                    // yearly or monthly templates with the app name, plus the seat
                                    // count for multi-seat SKUs.
                                    if (isJP) {
                                        if (skuObj.sku_details != null) {
                                            String skuTitle = skuObj.sku_details.getName();
                                            String skuDesc = skuObj.sku_details.getDescription();
                                            entireDesc.append(skuTitle + "\n" + skuDesc + "\n" + getPriceDesc(ExtendProtection.this, skuObj, isJP));
                                        } else {
                                            String skuTitle = skuObj.sku_name;
                                            entireDesc.append(skuTitle + "\n" + getPriceDesc(ExtendProtection.this, skuObj, isJP));
                                        }
                                    } else {
                                        if ("Y".equals(skuObj.license_unit)) {
                                            if (skuObj.max_seats == 1)
                                                entireDesc.append(getString(R.string.buy_activate_purchase_iap_auto_renew_yearly_1s_full_title, getString(R.string.app_name), getPriceDesc(ExtendProtection.this, skuObj, isJP)));
                                            else
                                                entireDesc.append(getString(R.string.buy_activate_purchase_iap_auto_renew_yearly_5s_full_title, getString(R.string.app_name), skuObj.max_seats, getPriceDesc(ExtendProtection.this, skuObj, isJP)));
                                        } else if ("M".equals(skuObj.license_unit)) {
                                            if (skuObj.max_seats == 1)
                                                entireDesc.append(getString(R.string.buy_activate_purchase_iap_auto_renew_monthly_1s_full_title, getString(R.string.app_name), getPriceDesc(ExtendProtection.this, skuObj, isJP)));
                                            else
                                                entireDesc.append(getString(R.string.buy_activate_purchase_iap_auto_renew_monthly_5s_full_title, getString(R.string.app_name), skuObj.max_seats, getPriceDesc(ExtendProtection.this, skuObj, isJP)));
                                        }
                                    }

                                    entireDesc.append("\n");
                                    // The last yearly SKU for a full license, or the last yearly
                                    // 5-seat SKU otherwise, becomes the first selection; for
                                    // example [M 1-seat, Y 1-seat, Y 5-seat] gives 2, and no match
                                    // leaves 0.
                                    if ((isFullLicense && skuObj.license_unit.equals("Y"))
                                            || (skuObj.max_seats == 5 && skuObj.license_unit.equals("Y"))) {
                                        itemPos = i;
                                    }
                                }

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("trial", mJobManager.isTrial());
                                EventHelper.getInstanse().sendEvent("EV_Purchase_ShowListSuccess", bundle);
                                final int finalItemPos = itemPos;
                                // Views must be touched on the UI thread; this block also
                                // dismisses the progress dialog opened by
                                // startBillingSupportCheck.
                                runOnUiThread(() -> {
                                    ProgressDialogUtil.dismissProgressDlg();
                                    // Screens taller than 1920 pixels count as tall, for example a
                                    // 2400-pixel screen lists every SKU at once.
                                    final boolean isTall = context.getResources().getDisplayMetrics().heightPixels > 1920;
                                    setPurchaseItems(skuObjectList, isFullLicense, isTall, finalItemPos);
                                    tvSubscriptionDetailsText2.setText(entireDesc);
                                    // setPurchaseItems already hides the button on tall screens;
                                    // this also hides it when there are fewer than 3 SKUs, with
                                    // nothing to unfold.
                                    if (isTall || skuObjectList.size() < 3) {
                                        btnMoreSubs.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                }

            } else if ("com.pelsavio.GetAllSKUsRequest.erro".equals(strAction)) {
                JobResult result = JobResult.getJobResult(intent.getExtras());
                // The job result is unboxed as the error code; -1 stands in when there is no
                // result.
                int errorCode = result == null ? -1 : (int) result.result;
                showError(errorCode, "GetAllSKUsRequest incurs error");
            } else if ("com.pelsavio.IAPUnCompleted".equals(strAction)) {
                // An unfinished purchase clears the setup-complete flag and sends the user to the
                // main screen, closing this page.
                PreferenceHelper.getInstance(context).setupAccountCompeted(false);
                Intent intent2Main = new Intent(context, TMPWPMainActivity.class);
                startActivity(intent2Main);
                finish();
            } else if ("com.tmmssuite.consumer.login.success".equals(strAction)
                    || "com.pelsavio.UseFullLicenseOnSeatRequest.succ".equals(strAction)) {
                // Login success or a full license applied to a seat leaves nothing to buy, so the
                // page closes.
                finish();
            }
        }
    };

    public void startOOTPurchase(ProductDetails productDetails) {

        Log.d(LOG_TAG, "GC productID = " + productDetails.getProductId() +
                "  productType= " + productDetails.getProductType());

        // Registering the handler first routes billing error messages to showError during this
        // purchase.
        ResponseHandler.registerObserver(this.billingHandler);
        BillingAgent.initIAP(false, false);
        BillingAgent.performPurchase(this, productDetails, isOOT, showCount);

    }

    public void startBillingSupportCheck() {
        ResponseHandler.registerObserver(this.billingHandler);
        // Progress uses ProgressDialogUtil's shared dialog, which the success block or showError
        // dismisses; mPDialog is only reset here.
        mPDialog = null;
        ProgressDialogUtil.showProgressDlg(this);
        BillingAgent.initIAP(false, true);

    }

    /**
     * For non-Play builds: hides the JP premium block and relabels the buttons, keeping "buy now"
     * on the renew text for isOOT.
     */
    private void changeUI2TMVersion() {

        jp_premium.setVisibility(View.GONE);
        if (!isOOT) {
            btnBuy.setText(R.string.purchase);
            tvBuyRenew.setText(R.string.purchase);
        } else {
            tvBuyRenew.setText(R.string.buy_now);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case LOCAL_INTENT_UNAVAILABLE: {
                // Offline dialog: OK, Back or Search all close this page as well as the dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                finish();
                                return true;
                            }
                            return false;
                        })
                        .create();
            }
            case SERVICE_UNAVAILABLE: {
                // Service dialog: shows a fixed message with a support link built for the
                // "Service"/"SV1" pair.
                View dlgView = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
                final TextView message = dlgView.findViewById(R.id.tv_dialog_message);
                SupportDetailLink model = dlgView.findViewById(R.id.ikb_support_link);
                String url = IKBConst.generateIKBUrl(this, "Service", "SV1");
                message.setText(R.string.server_unavailable_msg);
                model.setSupportURL(url);


                return new AlertDialog.Builder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setView(dlgView)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // OK starts a fake sign-in when no sign-in of either kind exists, then
                            // closes the page anyway.
                            if (!mJobManager.isLogin() && !mJobManager.isLoginWithFakeAccount()) {
                                mJobManager.startFakeSignIn(false);
                            }
                            dialog.dismiss();
                            finish();
                        })
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                finish();
                                return true;
                            }
                            return false;
                        })
                        .create();
            }
            default:
                return null;
        }
    }

    private void registerReceiver() {

        Log.d(LOG_TAG, "registerReceiver");

        // Every action is filtered by this app's package name as category, so only broadcasts
        // carrying that category reach mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.GetProductInfoListRequest.succ");
        filter.addAction("com.pelsavio.GetProductInfoListRequest.erro");
        filter.addAction("com.pelsavio.GetAllSKUsRequest.succ");
        filter.addAction("com.pelsavio.GetAllSKUsRequest.erro");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
        filter.addAction("com.pelsavio.GenerateAccessTokenRequest.erro");

        // The three closing actions are registered only for isOOT pages, so other pages stay open
        // when they are sent.
        if (isOOT) {
            filter.addAction("com.pelsavio.IAPUnCompleted");
            filter.addAction("com.tmmssuite.consumer.login.success");
            filter.addAction("com.pelsavio.UseFullLicenseOnSeatRequest.succ");
        }
        filter.addCategory(this.getPackageName());
        // Registered on the application context, so unregisterReceiver must use that same context.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), mReceiver, filter, true);
    }

    private void unregisterReceiver() {
        Log.d(LOG_TAG, "unregisterReceiver");
        try {
            // The exception is ignored because the receiver is not registered when onCreate took
            // an error branch.
            BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), mReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mJobManager.isLogin()) {
            btnSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes update4InAppNotSupport before fetching, so a retry that succeeds shows the list
     * again.
     */
    private void refreshSKUs() {
        groupStoreUnavailable.setVisibility(View.GONE);
        buyActivateScrollview.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(TOOLBAR_START_YELLOW);
        mJobManager.GetAllSKUs(false);
    }

    private void showError() {
        // Uses the last error code and message stored by BillingAgent, for the handler's billing
        // error messages.
        showError(BillingAgent.getGlobalBillingErrorCode(), BillingAgent.getGlobalBillingErrorMsg());
    }

    private void showError(int responseCode, String errorMsg) {
        // Can be called from the billing callback thread, so the view changes are posted while the
        // failure event is sent on the calling thread.
        runOnUiThread(() -> {
            ProgressDialogUtil.dismissProgressDlg();
            update4InAppNotSupport();
        });
        Bundle bundle = new Bundle();
        bundle.putBoolean("trial", mJobManager.isTrial());
        bundle.putInt("error_code", responseCode);
        bundle.putString("error_msg", errorMsg);
        bundle.putInt("show_count", showCount);
        bundle.putBoolean("oot", isOOT);
        EventHelper.getInstanse().sendEvent("EV_Purchase_ShowListFail", bundle);
    }
}
