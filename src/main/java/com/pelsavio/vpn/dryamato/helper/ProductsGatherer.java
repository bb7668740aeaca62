/*
 * Works out which product codes the device should report, combining stored product records,
 * installed packages and the feature bit field. addProductCode records a name-to-code pair both in
 * a static map shared by every instance and in the database. getProductCodeList walks the stored
 * products and skips those with code 0 or whose package is not installed. It keeps a code only
 * when shouldEnableProduct finds the matching feature bits set.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.VpnSqliteAdapter.ProductInfo;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductsGatherer {
    private static final String TAG = ProductsGatherer.class.getSimpleName();
    private Context context = null;
    /**
     * key productname, productCode
     */
    public static HashMap<String /* productname */, Integer/* productCode */> productMapping = new HashMap<String, Integer>();

    public ProductsGatherer(Context context) {
        this.context = context;
    }

    public void addProductCode(String productName, int code) {
        Log.d(TAG, "addProductCode:" + productName + " code: "+ code);
        productMapping.put(productName, code);
        VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(context);
        vsa.updateProductCode(productName, code);
    }

    public ArrayList<String> getProductCodeList() {
        ArrayList<String> result = new ArrayList<String>();
        VpnSqliteAdapter vsa = VpnSqliteAdapter.getInstance(context);

        ArrayList<ProductInfo> products = vsa.getProductList();
        int features = vsa.getCloudFeaures();
        for(ProductInfo product : products){
            Log.d(TAG,"product : "+ product.productName);
            // Code 0 marks a product with no code yet; such products are only logged.
            if(product.productCode != 0 ){
                if(this.isAppInstalledDevice(product.productName)){
                    if(shouldEnableProduct(product.productCode,features) ){
                        // Codes are returned as decimal strings, so 6 becomes "6".
                        result.add(String.valueOf(product.productCode));
                    }
                }

            }else{
                Log.d(TAG, "pkg:" + product.productName + " , productCode:" + product.productCode);
            }
        }

        Log.d(TAG, "productCodeList length:" + result.size());
        return result;
    }

    private boolean isAppInstalledDevice(String pkgName){
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        // Scans every installed application for an exact package-name match; a null pkgName never
        // matches.
        List<ApplicationInfo> packages = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName != null && packageInfo.packageName.equals(pkgName)) {
                result = true;
                break;
            }
        }
        Log.d(TAG, "isAppInstalledDevice pkgName: "
                + pkgName + " , result:" + result);
        return result;
    }

    private boolean shouldEnableProduct(int productCode,int features) {
        boolean enabled = false;
        switch (productCode){
            case 2:
                // Code 2 follows bit 1 of features.
                boolean onVPN = (features & 1) != 0;
                enabled = onVPN;
                break;
            case 5:
                boolean onVPNCompress = (features & 2) != 0;
                // Code 5 counts as on when bit 2 is set or the compress preference is on.
                // FeatureGatherer.shouldEnableServerCompress then makes the final decision from
                // that value.
                if (!onVPNCompress && PreferenceUtils.getCompress(context)) {
                    // for backward compatible
                    onVPNCompress = true;
                }
                enabled = FeatureGatherer.shouldEnableServerCompress(context,onVPNCompress);
                break;
            case 6:
                // Any overlap with mask 0x1d2 enables code 6: features 0x10 gives 0x10, so true;
                // features 0x01 gives 0, so false.
                enabled = (features & 0x1d2) != 0;
                break;
            case 7:
                enabled = (features & 0x40) != 0;
                break;
            default:
                // Unknown codes stay disabled.
                Log.w(TAG,"[shouldEnableProduct] unhandled product code: " + productCode);
                break;
        }
        Log.d(TAG,"[shouldEnableProduct] return: " + enabled);
        return enabled;
    }
}
