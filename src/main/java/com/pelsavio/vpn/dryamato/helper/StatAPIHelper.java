/*
 * Defines the result types for per-product traffic statistics and the calls that produce them.
 * getProductStats checks its arguments and the shared p12 file name, and returns null early when
 * any check fails. getAsyncProductStats runs it on a new thread and hands the result to a
 * callback. ProductStatsParser turns a JSON reply into a ProductStatsResultObject holding one
 * ProductStatsResult per product plus a monthly blocked-threat count.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatAPIHelper extends YamatoBackendHelper {
	private final static String TAG = StatAPIHelper.class.getSimpleName();
	
	/**
	 * Chooses which products a query covers; only SINGLE_PRODUCT reads the product type list.
	 */
	public static enum INTERESTED_PRODUCT_TYPE{
		ALL,
		ALL_ENABLED,
		SINGLE_PRODUCT
	}
	
	public static enum DataUsageType{
		THIS_MONTH, THIS_DAY, THIS_HOUR,THIS_WEEK
	}
	
	public interface ProductStateCallback{
		public void productResult(ProductStatsResultObject obj);
	}
	
	/**
	 * One counter value, kept as the string from the JSON reply, paired with the period it covers;
	 * count is null when the reply lacks that period.
	 */
	public static class UsageByDate{
		public String count;
		public DataUsageType dateType;
	}
	
	/**
	 * Holds used and saved byte counts for one product, per month, week, day and hour, as filled
	 * in by ProductStatsParser.
	 */
	public static class ProductStatsResult{
		public String productType;
		public UsageByDate bytesSavedThisMonth;
		public UsageByDate bytesUsagedThisMonth;
		public UsageByDate bytesSavedThisDay;
		public UsageByDate bytesUsagedThisDay;
		public UsageByDate bytesSavedThisWeek;
		public UsageByDate bytesUsagedThisWeek;
		public UsageByDate bytesSavedThisHour;
		public UsageByDate bytesUsagedThisHour;
	}
	
	/**
	 * wtpBlocked is set only when the reply has a Stats section, and productResultList stays null
	 * without a Products section.
	 */
	public static class ProductStatsResultObject{
		public INTERESTED_PRODUCT_TYPE type;
		public ArrayList<ProductStatsResult> productResultList;
		public UsageByDate wtpBlocked;
	}
	
	public StatAPIHelper(Context context) {
		super(context);
	}

	/**
	 * Validates the parameters for a product statistics query.
	 * 
	 * @param pwd p12 file password
	 * @param gateway gateway
	 * @return ProductStatsResultObject, currently always null.
	 */
	public ProductStatsResultObject getProductStats(INTERESTED_PRODUCT_TYPE interestedType,
			ArrayList<String> interested_product_type,String pwd, String gateway) {
		Log.d(TAG, "ProductStatResult pwd:***" + " , gateway:" + gateway);
		ProductStatsResultObject result = null;
		try{
			// check parameters
			if (pwd == null || gateway == null) {
				Log.e(TAG, "invalid params p12 and gateway cannot be null");
				return null;
			}

			// SINGLE_PRODUCT accepts at most one entry. For the other types the list is never
			// read, so it may be null.
			if (interestedType == INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT
					&& interested_product_type.size() > 1) {
				Log.e(TAG, "invalid list size :" + interested_product_type.size()
						+ " for type:" + interestedType.toString());
				return null;
			}

			String paramPrductType = null;
			if (interestedType == INTERESTED_PRODUCT_TYPE.ALL ||
					interestedType == INTERESTED_PRODUCT_TYPE.ALL_ENABLED) {
				// no product type parameter for these types
			} else if (interestedType == INTERESTED_PRODUCT_TYPE.SINGLE_PRODUCT) {
				// get product type from arraylist.
				StringBuilder sb = new StringBuilder();
				for (String type : interested_product_type) {
					Log.d(TAG, "type:" + type);
					sb.append(type + ",");
				}
				// Strips the trailing comma, so ["a"] gives "a". An empty or null list throws
				// here; the catch below absorbs it and null is returned.
				paramPrductType = sb.replace(sb.length() - 1, sb.length(), "")
						.toString().trim();
			}
			

			String p12FileName = YamatoCertManager.getShareFileName(
					context, YamatoCertManager.CERT_TYPE.P12_FILE);
			if (p12FileName == null) {
				Log.e(TAG, "p12 file path is null!!");
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void getAsyncProductStats(final INTERESTED_PRODUCT_TYPE type,
			final ArrayList<String> ptypeList, final String p12Pwd,
			final String gateway, final ProductStateCallback cb) {
		Log.d(TAG, "getAsyncProductStats pwd:***" + " , gateway:" + gateway);
		// A null callback is rejected before any thread starts, so the null check inside run
		// always passes.
		if (cb == null) {
			Log.e(TAG, "callback cannot be null");
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ProductStatsResultObject result = getProductStats(type, ptypeList, p12Pwd, gateway);
				if (cb != null) {
					// The callback runs on the new worker thread, not the caller's, and receives
					// null whenever getProductStats returns null.
					cb.productResult(result);
				}
			}
		};
		// Each call starts a fresh thread; nothing here keeps or joins it.
		Thread asyncExec = new Thread(runnable);
		asyncExec.start();
	}
	
	public static class ProductStatsParser{
		String jsonObj = null;
		public ProductStatsParser(String obj){
			Log.d(TAG, "traffic paring data: "+obj);
			this.jsonObj = obj;
		}
		/**
		 * Always returns a non-null object, and any exception stops parsing while keeping the
		 * fields set so far. Stats is read before Products, so a Stats section missing
		 * web_threat_blocked or this_month leaves productResultList null.
		 */
		public ProductStatsResultObject parse() {
			ProductStatsResultObject object = new ProductStatsResultObject();
			ArrayList<ProductStatsResult> resultList = null;
			try {
				// The reply must wrap everything in a top-level Response object; without it
				// nothing is filled.
				JSONObject response = new JSONObject(jsonObj)
						.getJSONObject("Response");
				if (response.has("Stats")) {
					// parse stats
					String wtp_blocked_thismonth 
						= response.getJSONObject("Stats").getJSONObject("web_threat_blocked").getString("this_month");
					object.wtpBlocked = new UsageByDate();
					object.wtpBlocked.count = wtp_blocked_thismonth;
					object.wtpBlocked.dateType = DataUsageType.THIS_MONTH;

				}
				if (response.has("Products")) {
					JSONArray productsArray = response.getJSONArray("Products");
					resultList = new ArrayList<ProductStatsResult>();
					for (int i = 0; i < productsArray.length(); i++) {
						ProductStatsResult result = new ProductStatsResult();
						
						JSONObject productObj = productsArray.getJSONObject(i);
						// ProductType, bytes_used and bytes_saved are required for every product.
						// A missing one aborts the loop, and products parsed earlier are still
						// returned because resultList is attached after the try.
						String productType = productObj.getString("ProductType");
						JSONObject bytes_used_product = productObj.getJSONObject("bytes_used");
						JSONObject bytes_saved_product = productObj.getJSONObject("bytes_saved");
						
						String bytes_used_thismonth= null,bytes_saved_thismonth= null;
						String bytes_used_thisweek= null,bytes_saved_thisweek= null;
						String bytes_used_thisday= null,bytes_saved_thisday= null;
						String bytes_used_thishour= null,bytes_saved_thishour= null;
						
						// Each period is optional: a missing key leaves its count null, but a
						// UsageByDate object is still created for it below.
						if(bytes_used_product.has("this_month")){
							bytes_used_thismonth = bytes_used_product.getString("this_month");
						}
						if(bytes_saved_product.has("this_month")){
							bytes_saved_thismonth = bytes_saved_product.getString("this_month");
						}
						
						if(bytes_used_product.has("this_week")){
							bytes_used_thisweek = bytes_used_product.getString("this_week");
						}
						if(bytes_saved_product.has("this_week")){
							bytes_saved_thisweek = bytes_saved_product.getString("this_week");
						}
						
						if(bytes_used_product.has("this_day")){
							bytes_used_thisday = bytes_used_product.getString("this_day");
						}
						if(bytes_saved_product.has("this_day")){
							bytes_saved_thisday = bytes_saved_product.getString("this_day");
						}
						
						if(bytes_used_product.has("this_hour")){
							bytes_used_thishour = bytes_used_product.getString("this_hour");
						}
						if(bytes_saved_product.has("this_hour")){
							bytes_saved_thishour = bytes_saved_product.getString("this_hour");
						}
						
						result.productType = productType;
						
						/* monthly */
						result.bytesSavedThisMonth = new UsageByDate();
						result.bytesSavedThisMonth.count = bytes_saved_thismonth;
						result.bytesSavedThisMonth.dateType = DataUsageType.THIS_MONTH;
						
						result.bytesUsagedThisMonth = new UsageByDate();
						result.bytesUsagedThisMonth.count = bytes_used_thismonth;
						result.bytesUsagedThisMonth.dateType = DataUsageType.THIS_MONTH;
						/* weekly */
						result.bytesSavedThisWeek = new UsageByDate();
						result.bytesSavedThisWeek.count = bytes_saved_thisweek;
						result.bytesSavedThisWeek.dateType = DataUsageType.THIS_WEEK;
						
						result.bytesUsagedThisWeek = new UsageByDate();
						result.bytesUsagedThisWeek.count = bytes_used_thisweek;
						result.bytesUsagedThisWeek.dateType = DataUsageType.THIS_WEEK;
						/* daily */
						result.bytesSavedThisDay = new UsageByDate();
						result.bytesSavedThisDay.count = bytes_saved_thisday;
						result.bytesSavedThisDay.dateType = DataUsageType.THIS_DAY;
						
						result.bytesUsagedThisDay = new UsageByDate();
						result.bytesUsagedThisDay.count = bytes_used_thisday;
						result.bytesUsagedThisDay.dateType = DataUsageType.THIS_DAY;
						/* hourly */
						result.bytesSavedThisHour = new UsageByDate();
						result.bytesSavedThisHour.count = bytes_saved_thishour;
						result.bytesSavedThisHour.dateType = DataUsageType.THIS_HOUR;
						
						result.bytesUsagedThisHour = new UsageByDate();
						result.bytesUsagedThisHour.count = bytes_used_thishour;
						result.bytesUsagedThisHour.dateType = DataUsageType.THIS_HOUR;
						resultList.add(result);
					}					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Assigned after the try so a partial list survives an exception; it stays null when
			// the reply had no Products array.
			object.productResultList = resultList;
			return object;
		}
	}
}
