/*
 * Answers policy questions about which products and cloud features are on, and writes feature
 * changes, all through one shared VpnSqliteAdapter. The feature set is a single integer bit field,
 * read with getCloudFeaures and written by setFeatures or setAllFeatures. Both writers update the
 * stored record when one exists and insert it otherwise. Several checks treat any enabled product
 * whose name contains "directpass" as clashing with cloud features, and checkNDisableConflictLocal
 * and setConflictFeaturesDisable switch off one side of that clash. getInstance must be called
 * before any other method, because the adapter is only set there.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.common.VpnSqliteAdapter.ProductInfo;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;

public class FeaturePolicyHelper {
	private final static String TAG = FeaturePolicyHelper.class
			.getSimpleName();
	private static Context context;
	private static FeaturePolicyHelper helper ;
	private static VpnSqliteAdapter vsa;
	
	/**
	 * The adapter and the single instance are created on the first call only, from that call's
	 * context. Later calls just replace the static context, which no method here reads.
	 */
	public static FeaturePolicyHelper getInstance(Context context){
		FeaturePolicyHelper.context = context;
		if(vsa == null){
			vsa = VpnSqliteAdapter.getInstance(context);
			helper = new FeaturePolicyHelper();
		}
		return helper;
	}

	public boolean isLocalVPNHost(){
		return vsa.isLocalVPNEnabled();
	}
	
	public boolean isCloudVPNHost(){
		return vsa.isCloudVPNEnabled();
	}
	
	public boolean isAnyLocalProducstEnabled(){
		int cloudFeatures = vsa.getCloudFeaures();
		// Keeps the bits worth 4 and 8 only: features 10 (binary 1010) masks to 8, so true;
		// features 3 masks to 0, so false.
		cloudFeatures = cloudFeatures & 0xc;
		boolean result = cloudFeatures > 0;
		Log.d(TAG, "convertFeature: " + cloudFeatures + "isAnyCloudProductsEnabled:" + result);
		return result;
	}
	
	public boolean isOlderLocalProductEnabled(){
		boolean result = false;
		for (ProductInfo pi : vsa.getProductList()) {
			if(pi.isEnable){
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	public boolean isAnyCloudProductsEnabled(){
		int cloudFeatures = vsa.getCloudFeaures();
		// Keeps the bits worth 1 and 2 only, so features 8 gives false and features 9 gives true.
		cloudFeatures = cloudFeatures & 3;
		boolean result = cloudFeatures > 0;
		Log.d(TAG, "convertFeature: " + cloudFeatures + "isAnyCloudProductsEnabled:" + result);
		return result;
	}
	
	public ArrayList<ProductInfo> getYamatoProductList(){
		return vsa.getProductList();
	}
	
	/**
	 * Logs the enabled products of each mode; the result is false whatever they are.
	 */
	public boolean isSameModeProductFeaturesEneabled() {
		boolean isAnyCloudVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(true);
		boolean isAnyLocalVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(false);

		Log.d(TAG, "isAnyCloudVPNFeaturesOn:" + isAnyCloudVPNFeaturesOn
				+ ", isAnyLocalVPNFeaturesOn:" + isAnyLocalVPNFeaturesOn);
	
		ArrayList<ProductInfo> productsCloud = vsa.getProductListByVPNMode(true);
		ArrayList<ProductInfo> productsLocal = vsa.getProductListByVPNMode(false);
		Log.d(TAG, "################################################");
		Log.i(TAG, "Get All Enabled Products !!");
		for (ProductInfo pi : productsCloud) {
			Log.d(TAG, "cloud mode product:" + pi.productName);
		}
		for (ProductInfo pi : productsLocal) {
			Log.d(TAG, "local mode product:" + pi.productName);
		}
		Log.d(TAG, "################################################");
		
		return false;
	}
	
	public boolean isCloudSupportedLocal(){
		boolean isAnyCloudVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(true);
		boolean isAnyLocalVPNFeaturesOn = vsa.isAnyVPNModeFeatureEnabled(false);
		// The directpass check runs only when both cloud and local mode have some feature on;
		// otherwise the answer is true.
		if(isAnyCloudVPNFeaturesOn && isAnyLocalVPNFeaturesOn){
			// both modes have features on, compare older simple / advance features 
			ArrayList<ProductInfo> olderProducts = vsa.getProductList();
			for (ProductInfo pi : olderProducts) {
				if(pi.productName.contains("directpass")){
					if(pi.isEnable){
						// Directpass user, cannot use cloud features.
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public boolean isFeaturesConflict(){
		int cloudFeatures = vsa.getCloudFeaures();
		// True when bit 8 is set together with bit 1 or bit 2: 9 gives true, while 8 or 3 gives
		// false.
		return (cloudFeatures & 8) > 0 &&
				(cloudFeatures & 3) > 0;
	}
	
	public boolean isOlderLocalFeatureConflict(){
		boolean result = false;
		for (ProductInfo pi : vsa.getProductList()) {
			if(pi.isEnable && pi.productName.contains("directpass")){
				result = true;
				break;
			}
		}
		Log.d(TAG, "isOlderLocalFeaturesConflict: " + result);
		return result;
	}
	
	public boolean checkCurrentPkgConflict(String pkgName){
		int cloudFeature = vsa.getCloudFeaures();
		ProductInfo ownerPi = vsa.getVPNOwner();

		boolean isConflict = false;
		// Only a package name containing directpass can clash, and only while some feature bit is
		// set and the VPN owner runs in cloud mode; pkgName must not be null.
		if(pkgName.contains("directpass")){
			if(cloudFeature > 0 && ownerPi != null && ownerPi.isCloudMode){
				Log.d(TAG, "current pkg:" + pkgName + " , conflict ");
				isConflict = true;
			}else{
				isConflict = false;
			}
		}
		return isConflict;	
	}
	
	public boolean isHostSupportDualVPNMode(){
		ProductInfo ownerPi = vsa.getVPNOwner();
		if(ownerPi == null)
			return false;
		else{
			boolean isSupportDualMode = false;
			Log.d(TAG, "owner: " + ownerPi.productName + " yamato version:" + ownerPi.yamatoVersion);
			// Owners reporting a yamato version of 1.5 or higher support both modes; with no owner
			// the result is false.
			if(ownerPi.yamatoVersion >= 1.5)
				isSupportDualMode = true;
			return isSupportDualMode;
		}	
	}
	
	private ArrayList<ProductInfo> getConflictProductList(){
		ArrayList<ProductInfo> result = new ArrayList<ProductInfo>();
		for (ProductInfo pi : vsa.getProductList()) {
			if(pi.productName.contains("directpass")){
				if(pi.isEnable){
					// Directpass user, cannot use cloud features.
					result.add(pi);
					// The break stops at the first enabled match, so the list holds at most one
					// product.
					break;
				}
			}
		}
		return result;
	}
	
	// Disable the conflict product in local SimpleMode & save to DB. 
	public void checkNDisableConflictLocal(){
		ArrayList<ProductInfo> pis = getConflictProductList();
		for (ProductInfo pi : pis) {
			// Writes enable flag 0 for the product and keeps its version.
			vsa.updateProductEnable2DB(pi.productName, 0, pi.version);
		}
	}
	
	public boolean isUsedCloudFeatures() {
		int features = vsa.getCloudFeaures();
		Log.d(TAG, "isUsedCloudFeature, features:" + features);
		// true if has any cloud features.
		return features > 0;
	}
	
	private ArrayList<String> getLocalConflictFeaturesPkg(){
		ArrayList<String> result = new ArrayList<String>();
		result.add("directpass");
		return result;
	}
	
	public void setConflictFeaturesDisable(boolean isCloudEnable) {
		ArrayList<String> productList = getLocalConflictFeaturesPkg();
		ArrayList<ProductInfo> products = vsa.getProductList();
		// Turning local on disables the first product matching each conflict name and clears bit
		// 8. Turning cloud on clears bits 2 and 1 instead, as two separate reads and writes.
		if(!isCloudEnable){
			// local enable
			// modify the previous conflict feature to off.
			for (String conf : productList) {
				for (ProductInfo pi : products) {
					if(pi.productName.contains(conf)){
						// disable the advance mode conflict product in simple mode. 
						vsa.setEnableProduct2DB(pi.productName, false,pi.version);
						if(conf.contains("directpass")){
							Log.d(TAG, "set conflict product: " + pi.productName + " off");
							setFeatures(8, false);
						}
						break;
					}
				}
			}
		}else{
			// cloud enable
			setFeatures(2, false); 
			setFeatures(1, false);
		}			
	}
	
	public void setFeatures(int commandCode, boolean isNewEnable) {
		Log.d(TAG, "[setFeatures] enabled:" + isNewEnable + " commandCode:" + commandCode);
		int featuresOld = vsa.getCloudFeaures();
		int featuresNew = 0;
		if (isNewEnable) {
			featuresNew = commandCode | featuresOld;
		} else {
			// Clearing ANDs with the complement: old 11 (1011) with commandCode 2 gives 9 (1001).
			// Setting ORs, so old 9 with commandCode 2 gives 11.
			featuresNew = featuresOld & ~commandCode;
		}
		Log.i(TAG, "existing features: " + featuresOld + ", newFeatures:" + featuresNew);
		// The feature value lives in one record, which is updated when present and inserted on the
		// first write.
		if(vsa.isCloudFeatuesRecord()){
			Log.d("YAMATO_1.5", "isCloudFeatures exist");
			vsa.updateCloudFeature(featuresNew);
		}else{
			vsa.insertCloudFeature(featuresNew);
		}
		Log.i(TAG,"updated features: "+featuresNew);
	}
	
	public void setAllFeatures(int all){
		Log.d(TAG,"[setAllFeatures]");
		// Replaces the whole bit field rather than merging with the stored value.
		if(vsa.isCloudFeatuesRecord()){
			Log.d(TAG,"[setAllFeatures] isCloudFeatures exist");
			vsa.updateCloudFeature(all);
		}else{
			vsa.insertCloudFeature(all);
		}
		Log.i(TAG,"[setAllFeatures] set features: " + all);
	}
	
	public int getAllFeatures(){
		return vsa.getCloudFeaures();
	}
	
	public boolean isCloudModeHost(){
		boolean result = false;
		// Any error while reading the owner gives false, as does having no owner.
		try {
			ProductInfo pi = vsa.getVPNOwner();
			if(pi != null){
				result = pi.isCloudMode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "isCloudModeHost: " + result);
		return result;
	}
	
	public String formattedProductMajorVersion(String version){
		// product version :1.2.0 , major version return 1.2
		String[] parts = version.split("\\.");
		// version needs at least one dot, otherwise parts[1] does not exist and an exception is
		// thrown. Only the first two parts are kept, so "1.2.0" becomes "1.2".
		String result = parts[0] + "." + parts[1];
		Log.d(TAG, "formatVersion:" + result);
		return result;
	}
}
