/*
 * Keeps VPN product records, the current VPN owner, the VPN on/off flag and a cloud feature value
 * in an SQLite database reached through VpnSqliteHelper, behind a shared instance that initialize
 * or getInstance creates. Each data method takes a fresh handle from the helper, runs one query or
 * write and closes the handle again, and most methods are synchronized on the adapter so their
 * calls do not overlap. Higher-level calls such as setEnableProduct2DB, writeVersion2Db and
 * updateVPNConnectState first ask whether a row exists and then choose insert or update. A
 * product's enable flag is written and read back through the static dbUtils, keyed by package
 * name, so initialize must have run before those paths are used.
 */
package com.pelsavio.vpn.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelsavio.vpn.utils.DBUtils;

import java.util.ArrayList;
import com.pelsavio.wifiprotection.ui.VersionInfo;

public class VpnSqliteAdapter {
	private static final String TAG_DB = "VPN_DB";

	/**
	 * Source of every SQLiteDatabase handle used below; each method opens its own handle and
	 * closes it before returning, so no handle is kept between calls.
	 */
	private VpnSqliteHelper mVpnSqlHelper = null;
	/**
	 * Shared instance, read without a lock in getInstance and created under the class lock in
	 * initialize; volatile makes the created instance visible to threads that only do the unlocked
	 * read.
	 */
	private static volatile VpnSqliteAdapter adapter = null;
	/**
	 * Created once, from the first context passed to initialize, and shared by all instances; it
	 * produces and decodes the stored is_product_enable values.
	 */
	private static DBUtils dbUtils = null;

	/**
	 * Parsed once when the class loads; a version string that is not a float makes
	 * Float.parseFloat throw, and class initialization fails. setEnableProduct2DB and
	 * setEnableProductFeatures2DB write this value to yamato_version for enabled products.
	 */
	private final static float YAMATO_VERSION = Float.parseFloat(VersionInfo.getVersionNo());

	/**
	 * this ProductInfo class is to record product's name, is enable or
	 * disable, version
	 * 
	 */
	public class ProductInfo {
		/**
		 * Filled from product rows by position. _id is set only by getVpnInfoById and
		 * getCurrentProductInfo, productCode and features only by getProductList, and
		 * yamatoVersion by getProductList and getVpnInfoById; fields a reader skips stay 0, null
		 * or false. As a non-static inner class it needs an adapter instance to create.
		 */
		public int _id;
		public String productName;
		public String version;
		public boolean isEnable;
		public boolean isCloudMode;
		public float yamatoVersion;
		public int productCode;
		public int features;
	}

	public static synchronized void initialize(Context ctx) {
		// Each check runs under the class lock, so repeated or concurrent calls create dbUtils and
		// the adapter at most once; later contexts are ignored.
		if (null == dbUtils) {
			dbUtils = new DBUtils(ctx);
		}

		if (null == adapter) {
			adapter = new VpnSqliteAdapter(ctx);
		}
	}

	public static VpnSqliteAdapter getInstance(Context con) {
		// The unlocked check skips the lock once the instance exists; on first use initialize
		// checks again under the lock, so two racing callers still end up with one adapter.
		if (null == adapter) {
			initialize(con);
		}
		return adapter;
	}

	public VpnSqliteAdapter(Context context) {
		// Every construction makes a new helper. A direct construction does not set dbUtils, so
		// status encoding relies on initialize having been called at some point.
		mVpnSqlHelper = new VpnSqliteHelper(context);
	}

	/*
	 * Replaces the owner's host_id oldPID with newPID in vpn_host.
	 */
	public synchronized void updateProduct2ServivcOwner(int oldPID, int newPID) {
		Log.v(TAG_DB, ">>> updateProduct2ServivcOwner old[" + oldPID
				+ "], new[" + newPID + "] <<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("host_id", newPID);
		// Rows whose host_id equals oldPID get newPID. When no row matches, nothing changes and no
		// row is inserted.
		db.update("vpn_host", values, "host_id = " + oldPID, null);
		db.close();
	}

	/**
	 * Clears the vpn_host table.
	 */
	public synchronized void deleteVPNOwner() {
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}
		// A null where clause removes every row, so getVPNOwner afterwards finds no host and
		// returns null.
		db.delete("vpn_host", null, null);
		db.close();
	}

	/**
	 * current vpn connected owner is host, update host id to the pkgName's id
	 * (owner changed)
	 * */
	public synchronized void updateCurrentVPNOwner(String pkgName) {
		Log.v(TAG_DB, ">>> updateCurrentOwnerOwner <<<");
		// Turns the package name into its product _id; when the package has no product row,
		// nothing is written.
		TmVPNVersionInfo pkgInfo = getVersionInfoFromDb(pkgName);
		if (pkgInfo != null) {
			int id = pkgInfo.getId();
			Log.d(TAG_DB, "current host id : " + id);

			SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
			if (db == null) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put("host_id", id);
			// With a null where clause every vpn_host row gets the new id. On an empty table an
			// update writes nothing, so an owner row must already exist, for example from
			// insertProduct2ServivcOwner.
			db.update("vpn_host", values, null, null);
			db.close();
		}
	}

	/**
	 * Insert new pkg and its host into db.
	 * */
	public synchronized void insertProduct2ServivcOwner(String pkgName) {
		Log.v(TAG_DB, ">>> insertProduct2ServivcOwner pkgName[" + pkgName
				+ "] <<<");
		TmVPNVersionInfo pkgInfo = getVersionInfoFromDb(pkgName);
		if (pkgInfo != null) {
			int id = pkgInfo.getId();

			SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
			if (db == null) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put("host_id", id);
			Log.v(TAG_DB, "insert [" + pkgName + "] to owner table");
			// Each call adds another vpn_host row, even when one already exists; getVPNOwner reads
			// only the first row the query returns.
			db.insert("vpn_host", null, values);
			db.close();
		}
	}

	/**
	 * insert pkg name, enable status and pkg's neweset version number into db.
	 * */
	public synchronized void insertProductEnable2DB(String pkgName,
			int isEnable, String version) {
		Log.i(TAG_DB, ">>> insertProductEnable2DB <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("product_id", pkgName);
			// The stored status is built from the package name and the flag, so it is decoded
			// later with getDecryptStatusString using that same package name.
			values.put("is_product_enable",
					dbUtils.getEncryptStatusString(pkgName, isEnable == 1));
			values.put("product_version", version);
			Log.d(TAG_DB, "insert product[" + pkgName + "] to set enable["
					+ isEnable + "]");
			db.insert("product", null, values);
			db.close();
		} finally {
			// Closing again in finally releases the handle even when insert throws before the
			// close inside the try.
			db.close();
		}
	}

	/**
	 * when toggle button on, check if pkgName is already in db or not. If yes,
	 * use 'set' (update), otherwise, use 'insert'(insert)
	 * */
	public synchronized void setEnableProduct2DB(String pkgName,
			boolean isEnable, String version) {
		// isEnable = 1, true, 0 false
		Log.v(TAG_DB, ">>> setEnableProduct2DB enable[" + isEnable + "]<<<");
		// The existence check opens and closes its own handle. It returns true when the query
		// fails or yields a null cursor, and in that case the update path runs and changes no row
		// for an absent package.
		if (!checkIsDataAlreadyInDBorNot("product", "product_id", pkgName)) {
			insertProductEnable2DB(pkgName, isEnable ? 1 : 0, version);
		} else {
			updateProductEnable2DB(pkgName, isEnable ? 1 : 0, version);
		}

		// Currently, we only store enabled product's verion
		if (isEnable) {
			// Runs after the row has been written so the update finds it; disabling leaves any
			// earlier yamato_version unchanged.
			updateYamatoVersion(pkgName, YAMATO_VERSION);
		}
	}

	/**
	 * Not synchronized itself; updateVPNConnectState calls it while holding the adapter lock.
	 * getVpnState reads the stored integer back and treats only 1 as on.
	 */
	public void insertVPNState2DB(int isConn) {
		Log.v(TAG_DB, ">>> insertVPNState2DB isConn[" + isConn + "]<<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("is_vpn_on", isConn);

		db.insert("vpn_state", null, values);
		db.close();
	}

	/**
	 * insert new pkg name and pkg version into db
	 * 
	 * @param pkgName
	 *            package name
	 * @param version
	 *            pkg max version number
	 * */
	public void insertVPNInfo2DB(String pkgName, String version) {
		Log.v(TAG_DB, ">>> insertVPNInfo2DB pkgName[" + pkgName + "], version["
				+ version + "]<<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();

		// Only the package and version are written here; is_product_enable and the mode columns
		// are not set by this insert.
		values.put("product_id", pkgName);
		values.put("product_version", version);

		db.insert("product", null, values);
		db.close();
	}

	public synchronized void updateVPNConnectState(int isConn) {
		Log.v(TAG_DB, ">>> updateVPNConnectState <<<");
		// checkTableEmpty also answers true for a null database, a null cursor or a failed query,
		// so those cases take the insert path; otherwise every vpn_state row is updated.
		if (checkTableEmpty("vpn_state")) {
			insertVPNState2DB(isConn);
		} else {
			updateVPNState2DB(isConn);
		}
	}

	/**
	 * check if the pkgName already in db or not. if yes, just update the pkg
	 * version number, otherwise insert it.
	 * */
	public synchronized void writeVersion2Db(String pkgName, String version) {
		Log.v(TAG_DB, ">>> writeVersion2Db <<<");
		// A missing package gets a new row with only name and version; an existing one keeps its
		// status and only the version changes.
		if (!checkIsDataAlreadyInDBorNot("product", "product_id", pkgName)) {
			insertVPNInfo2DB(pkgName, version);
		} else {
			updatePkgVersion2DB(pkgName, version);
		}
	}

	/*
	 * update product enable status base on its unique id.
	 */
	public synchronized void updateProductEnable2DB(String id, int isEnable,
			String prodVersion) {
		// The id parameter is the package name, matched against product_id rather than _id, and it
		// is also the key the status is encoded with.
		Log.i("VpnDB", ">>> updateProductEnable2DB isEnable[" + isEnable
				+ "] <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("is_product_enable",
					dbUtils.getEncryptStatusString(id, isEnable == 1));
			values.put("product_version", prodVersion);// update version
			db.update("product", values, "product_id = ?", new String[] { id });
			db.close();
		} finally {
			db.close();
		}
	}

	public synchronized void updateVPNState2DB(int isConn) {
		Log.v(TAG_DB, ">>> updateVPNState2DB <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();

			values.put("is_vpn_on", isConn);
			// A null where clause sets the flag on every vpn_state row; an empty table stays
			// empty.
			db.update("vpn_state", values, null, null);
			db.close();
		} finally {
			db.close();
		}
	}

	public synchronized void updatePkgVersion2DB(String id, String newVersion) {
		Log.v(TAG_DB, ">>> updatePkgVersion2DB <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();

		values.put("product_version", newVersion);
		// Only product_version changes for rows whose product_id equals the given package name;
		// when no row matches, nothing is written.
		db.update("product", values, "product_id = ?", new String[] { id });
		db.close();
	}

	/**
	 * Returns false when the database is null, the package has no row or the query throws an
	 * SQLiteException; otherwise it decodes column 3 of the first matching row.
	 */
	public synchronized boolean getProductEnableFromDB(String pkgName) {
		boolean isEnable = false;
		Log.v(TAG_DB, ">>> getProductEnableFromDB pkgName [" + pkgName + "]<<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}

		Cursor cursor = null;
		try {
			String query = "Select * from product where product_id=?";
			cursor = db.rawQuery(query, new String[] { pkgName });
			Log.v(TAG_DB, "getProductEnableFromDB query[" + query + "]");
			if (cursor == null || cursor.getCount() <= 0) {
				Log.d(TAG_DB, "getProductEnableFromDB cusor <= 0");
			} else {
				cursor.moveToFirst();
				// Column positions are fixed: 1 holds the package name and 3 the stored status,
				// matching the order the other product readers use.
				String productName = cursor.getString(1);
				String status = cursor.getString(3);
				isEnable = dbUtils.getDecryptStatusString(pkgName, status);
				Log.v(TAG_DB, " pkg[" + productName + "] enable[" + isEnable
						+ "]");
				cursor.close();
			}
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		// Closes the cursor on the exception path, where the close inside the try was skipped.
		checkCursorClosed(cursor);
		return isEnable;
	}

	/**
	 * Get current VPN owner, i.e. the product whose id is stored in the
	 * vpn_host table.
	 * */
	public synchronized ProductInfo getVPNOwner() {
		Log.v(TAG_DB, ">>> getCurrentOwner <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}

		Cursor cursor = null;
		// -1 stays when vpn_host is empty or the query throws; getVpnInfoById returns null for any
		// id of zero or below, so the owner is then null.
		int hostID = -1;

		try {
			String sqlCmd = "Select * from vpn_host";
			cursor = db.rawQuery(sqlCmd, null);

			if (cursor == null || cursor.getCount() <= 0) {
			}

			else {
				int getColumn = cursor.getColumnCount();

				for (int i = 0; i < getColumn; i++) {
					Log.v(TAG_DB, "Column " + i + " name:"
							+ cursor.getColumnName(i));
				}

				cursor.moveToFirst();
				// The first vpn_host row's column 1 is taken as the product _id of the owner.
				hostID = cursor.getInt(1);
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		checkCursorClosed(cursor);
		// The handle is closed before getVpnInfoById, which opens its own handle for the product
		// lookup.
		db.close();
		return getVpnInfoById(hostID);
	}

	/**
	 * Returns null for an empty product table, a null or closed cursor, an SQLiteException or a
	 * version part that does not parse. When rows exist but none is enabled, it returns an object
	 * with id 0, enable 0 and a null package and version.
	 */
	public synchronized TmVPNVersionInfo getTopVersionProduct() {
		Log.v(TAG_DB, ">>> geTopVersionProduct <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}

		TmVPNVersionInfo topInfo = new TmVPNVersionInfo();
		Cursor cursor = null;

		try {
			String sqlCmd = "Select * from product";
			cursor = db.rawQuery(sqlCmd, null);

			if (cursor == null || cursor.isClosed()) {
				Log.d(TAG_DB, "Cursor is null or closed");
			} else if (cursor.getCount() > 0) {

				Log.d(TAG_DB, "Cursor count:" + cursor.getCount());
				cursor.moveToFirst();

				int curId = 0;
				int topId = 0;

				int curEnable = 0;
				int topEnable = 0;

				String curPkg = null;
				String topPkg = null;

				String curVersion = null;
				String topVersion = null;

				do {
					curId = cursor.getInt(0);
					curPkg = cursor.getString(1);
					curVersion = cursor.getString(2);
					String status = cursor.getString(3);
					// Only rows whose decoded status is true take part; disabled rows are skipped
					// whatever their version.
					curEnable = dbUtils.getDecryptStatusString(curPkg, status) ? 1
							: 0;

					if (curEnable == 1) {
						// The first enabled row becomes the starting top without any comparison.
						if (topPkg == null && topVersion == null) {
							topId = curId;
							topEnable = curEnable;
							topPkg = curPkg;
							topVersion = curVersion;
						} else {
							// Parts are compared as numbers, not text: top "1.2" against current
							// "1.10" ties at 1, then 10 > 2 at index 1, so the "1.10" row becomes
							// top and the loop breaks.
							String[] topV = topVersion.split("\\.");
							String[] curV = curVersion.split("\\.");

							// The shorter version counts as padded with 0 parts, so "1.2.3" is
							// newer than "1.2". A tie never replaces the current top.
							int size = 0;

							if (topV.length >= curV.length) {
								size = topV.length;
							} else {
								size = curV.length;
							}

							Log.d(TAG_DB, "size: " + size);

							// compare version parts from the most significant one
							for (int i = 0; i < size; i++) {
								int curPart = i < curV.length ? Integer.parseInt(curV[i]) : 0;
								int topPart = i < topV.length ? Integer.parseInt(topV[i]) : 0;
								Log.d(TAG_DB, "curVer[" + i + "]=>" + curPart
										+ " topVer[" + i + "]=>" + topPart);
								// Each part is parsed as a decimal integer. A part such as "3a"
								// throws NumberFormatException, which the handler below catches,
								// and the method then returns null.
								if (curPart > topPart) {
									topId = curId;
									topEnable = curEnable;
									topPkg = curPkg;
									topVersion = curVersion;
									break;
								} else if (curPart < topPart) {
									break;
								}
							}
						}
					}

				} while (cursor.moveToNext());

				// The returned object holds the winning row's _id, package name, version and
				// enable value as 1.
				topInfo.setId(topId);
				topInfo.setPkg(topPkg);
				topInfo.setVersion(topVersion);
				topInfo.setEnable(topEnable);
				cursor.close();
				db.close();
				return topInfo;
			} else {
				checkCursorClosed(cursor);
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();

		return null;
	}

	public synchronized ArrayList<ProductInfo> getProductList() {
		Log.v(TAG_DB, ">>> getProductList <<<");
		// The list is never null: a null database, an empty table or an error gives an empty list,
		// and an exception in the middle keeps the rows added before it.
		ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();

		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			Log.v(TAG_DB, "db is null !!!");
			return productList;
		}

		Cursor cursor = null;

		try {

			String sqlCmd = "Select * from product";
			cursor = db.rawQuery(sqlCmd, null);

			if (cursor == null || cursor.getCount() <= 0) {
			}

			else {
				cursor.moveToFirst();

				do {
					String productName = cursor.getString(1);
					String product_version = cursor.getString(2);
					String product_status = cursor.getString(3);

					ProductInfo info = new ProductInfo();
					info.productName = productName;
					info.version = product_version;

					info.isEnable = dbUtils.getDecryptStatusString(
							productName, product_status);
					// Positions 4 and 5 are read as the cloud flag, with 1 meaning cloud mode, and
					// the yamato version.
					info.isCloudMode = cursor.getInt(4) == 1;
					info.yamatoVersion = cursor.getFloat(5);
					// product_code and product_features are found by name; getColumnIndex returns
					// -1 when a column is absent, and the exception that follows ends the scan
					// through the catch below.
					info.productCode = cursor.getInt(cursor
							.getColumnIndex("product_code"));
					info.features = cursor.getInt(cursor
							.getColumnIndex("product_features"));
					productList.add(info);
				} while (cursor.moveToNext());

				cursor.close();
			}
			checkCursorClosed(cursor);
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		checkCursorClosed(cursor);
		return productList;
	}

	public synchronized boolean getVpnState() {
		Log.v(TAG_DB, ">>> getVpnState <<<");
		// A null database gives false, while an empty table or a failed query leaves the default
		// true.
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}
		// stays true when no state has been recorded or the query fails
		boolean isOn = true;
		Cursor cursor = null;

		String query = "Select * from vpn_state";
		Log.v(TAG_DB, "query: " + query);

		try {
			cursor = db.rawQuery(query, null);

			if (cursor == null || cursor.getCount() <= 0) {
				Log.v(TAG_DB, "cursor is null!");
			} else {

				cursor.moveToFirst();

				Log.v(TAG_DB, "cursor.getCount():" + cursor.getCount());
				// Column 1 of the first vpn_state row holds the flag; any value other than 1 reads
				// as off.
				int isConn = cursor.getInt(1);

				if (isConn == 1)
					isOn = true;
				else
					isOn = false;

				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		checkCursorClosed(cursor);
		db.close();
		return isOn;
	}

	/**
	 * Does nothing for a null or already closed cursor, so callers run it after every try block
	 * whether or not the cursor was closed inside.
	 */
	private void checkCursorClosed(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public synchronized ProductInfo getVpnInfoById(int _id) {
		Log.v(TAG_DB, ">>> getVpnInfoById id[" + _id + "]<<<");
		// Ids of zero or below return null without opening the database; getVPNOwner relies on
		// this for its -1 value.
		if (_id <= 0) {
			return null;
		}

		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}
		Cursor cursor = null;
		ProductInfo pro = null;

		String query = "Select * from product where _id=" + _id;
		Log.v(TAG_DB, "query: " + query);
		try {
			cursor = db.rawQuery(query, null);

			if (cursor == null || cursor.getCount() <= 0) {
				Log.d(TAG_DB, "cursor is null!");
			} else {
				cursor.moveToFirst();

				// The object is created only when a row exists, so a missing id, a null cursor or
				// an exception returns null.
				pro = new ProductInfo();

				Log.d(TAG_DB, "cursor.getCount():" + cursor.getCount());
				int id = cursor.getInt(0);
				String productName = cursor.getString(1);
				String productVersion = cursor.getString(2);
				String productStatus = cursor.getString(3);

				pro._id = id;
				pro.productName = productName;
				pro.version = productVersion;
				// The status is decoded with the name read from the row, the same key used when it
				// was written.
				pro.isEnable = dbUtils.getDecryptStatusString(productName,
						productStatus);
				pro.isCloudMode = (cursor.getInt(4) == 1);
				pro.yamatoVersion = cursor.getFloat(5);
				cursor.close();
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return pro;
	}

	/**
	 * Used by the owner methods to turn a package name into its product _id. Only id, package and
	 * version are set on the result; the enable value is left untouched.
	 */
	public synchronized TmVPNVersionInfo getVersionInfoFromDb(String pkgName) {
		Log.v(TAG_DB, ">>> getVersionInfoFromDb : " + pkgName + "<<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}

		Cursor cursor = null;
		TmVPNVersionInfo topInfo = null;

		String query = "Select * from product where product_id=?";
		try {
			cursor = db.rawQuery(query, new String[] { pkgName });

			if (cursor == null || cursor.getCount() <= 0) {
			} else {

				topInfo = new TmVPNVersionInfo();
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				String product = cursor.getString(1);
				String version = cursor.getString(2);

				topInfo.setId(id);
				topInfo.setPkg(product);
				topInfo.setVersion(version);

				cursor.close();
				db.close();

				return topInfo;
			}

		} catch (SQLiteException e) {
			Log.d(TAG_DB, "[getVersionInfoFromDb]: " + e.toString());
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return null;
	}

	/**
	 * Only the value is bound as a parameter, so targetTable and targetColumn must be table and
	 * column identifiers.
	 */
	public synchronized boolean checkIsDataAlreadyInDBorNot(String targetTable,
			String targetColumn, String targetValue) {
		Log.v(TAG_DB, ">>> checkIsDataAlreadyInDBorNot <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();

		if (db == null) {
			return false;
		} else if (db.isOpen()) {
			Log.v(TAG_DB, ">>> isOpen() <<<");
		} else {
			Log.v(TAG_DB, ">>> isClose() <<<");
		}

		if (db.isReadOnly()) {
			Log.v(TAG_DB, ">>> isReadOnly <<<");
		}

		Cursor cursor = null;

		String query = "Select * from " + targetTable + " where "
				+ targetColumn + "=?";

		// Starts true and becomes false only when the query returns an open cursor with no rows. A
		// null database gives false, while a null cursor, a closed cursor or an SQLiteException
		// give true.
		boolean isAlready = true;
		try {
			cursor = db.rawQuery(query, new String[] { targetValue });

			if (cursor == null) {
				isAlready = true;
			} else if (cursor.isClosed()) {

			} else {
				Log.d("VpnDB", "cursor.getCount():" + cursor.getCount());
				if (cursor.getCount() > 0) {
					isAlready = true;
				} else {
					isAlready = false;
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		checkCursorClosed(cursor);
		db.close();
		return isAlready;
	}

	/**
	 * Runs the same query as checkIsDataAlreadyInDBorNot and gives the same result for the same
	 * table, column and value; the boolean argument does not enter the query.
	 */
	public synchronized boolean checkFeaturesDataAlready(String targetTable,
			String targetColumn, String targetValue, boolean isEnable) {
		Log.v(TAG_DB, ">>> checkIsDataAlreadyInDBorNot <<<");
		Log.v(TAG_DB, ">>> prepare getReadableDatabase <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		} else if (db.isOpen()) {
			Log.v(TAG_DB, ">>> isOpen() <<<");
		} else {
			Log.v(TAG_DB, ">>> isClose() <<<");
		}

		if (db.isReadOnly()) {
			Log.v(TAG_DB, ">>> isReadOnly <<<");
		}

		Cursor cursor = null;

		String query = "Select * from " + targetTable + " where "
				+ targetColumn + "=?";

		boolean isAlready = true;
		try {
			cursor = db.rawQuery(query, new String[] { targetValue });

			if (cursor == null) {
				isAlready = true;
			} else if (cursor.isClosed()) {
			}

			else {

				Log.d("VpnDB", "cursor.getCount():" + cursor.getCount());
				if (cursor.getCount() > 0) {
					isAlready = true;
				} else {
					isAlready = false;
				}
				cursor.close();

			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return isAlready;
	}

	public synchronized boolean checkTableHasRecords(String targetTable) {
		Log.v(TAG_DB, ">>> checkTableHasRecords <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}

		Cursor cursor = null;

		String query = "Select * from " + targetTable;
		// The returned value is true when the query finds no rows, the cursor is null or the query
		// throws, and false when at least one row exists or the database is null.
		boolean isEmpty = true;

		try {
			cursor = db.rawQuery(query, null);

			if (cursor == null) {
				isEmpty = true;
			} else if (cursor.isClosed()) {
			}

			else {

				Log.v("VpnDB", "cursor.getCount():" + cursor.getCount());
				if (cursor.getCount() > 0) {
					isEmpty = false;
				} else {
					isEmpty = true;
				}
				cursor.close();

			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return isEmpty;
	}

	public synchronized boolean checkTableEmpty(String targetTable) {
		Log.v(TAG_DB, ">>> checkTableEmpty <<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			// A null database counts as empty, which makes updateVPNConnectState take its insert
			// path.
			return true;
		}

		Cursor cursor = null;

		String query = "Select * from " + targetTable;
		// Becomes false only when an open cursor reports at least one row; a null cursor, a closed
		// cursor or an exception leave it true.
		boolean isEmpty = true;

		try {
			cursor = db.rawQuery(query, null);

			if (cursor == null) {
			} else if (cursor.isClosed()) {

			} else {

				Log.v("VpnDB", "cursor.getCount():" + cursor.getCount());
				if (cursor.getCount() > 0) {
					isEmpty = false;
				} else {
					isEmpty = true;
				}
				cursor.close();

			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return isEmpty;
	}

	/**
	 * Not synchronized; getProductList and getVPNOwner each open and close the database
	 * separately, so the two reads are not one snapshot.
	 */
	public boolean isAnyProductInUse() {
		boolean ret = false;
		ArrayList<ProductInfo> pInfoList = getProductList();// check if any
															// product's enable
															// toggle on.
		ProductInfo vpnOwner = getVPNOwner();
		String hostPkgName = null;
		try {
			if (vpnOwner != null) {
				hostPkgName = vpnOwner.productName;
			}

			Log.d("YAMATO_1.7", "[isAnyProductInUse] HOST:" + hostPkgName);
			// The host test is a case-insensitive substring match on the owner's package name;
			// with no owner it is false.
			boolean isDPHost = (hostPkgName != null) ? hostPkgName
					.toLowerCase().contains("directpass") : false;
			if (null != pInfoList) {
				for (ProductInfo pinfo : pInfoList) {
					// With such a host, only an enabled product in local mode counts: products [A
					// enabled cloud, B enabled local] give true because of B.
					if (isDPHost) {
						Log.d("YAMATO_1.7",
								" [isAnyProductInUse] Local DP Host, just check local mode pkgs");
						if (pinfo != null && pinfo.isEnable
								&& !pinfo.isCloudMode) {
							Log.v(TAG_DB, "product[" + pinfo.productName
									+ "] is enable");
							ret = true;
							break;
						} else {
							Log.d("YAMATO_1.7",
									"[isAnyProductInUse] pinfo is null, product not enabled or not equal to local mode pkg");
						}
					} else {
						if (pinfo != null && pinfo.isEnable) {
							// With any other host, enabled products whose name has the same
							// substring are skipped, so a list whose only enabled product matches
							// it gives false. Later rows are still visited after a match, but the
							// result stays true.
							if (pinfo.productName.toLowerCase().contains(
									"directpass")) {
								Log.d("YAMATO_1.7",
										"[isAnyProductInUse] skip to check local dp pkg ");
								continue;
							}

							ret = true;
						} else {
							Log.d("YAMATO_1.7",
									"[isAnyProductInUse] pinfo is null or product not enabled");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("YAMATO_1.7", " isAnyProductInUse:" + ret);
		return ret;
	}

	/**
	 * update product code
	 * 
	 */
	public synchronized void updateProductCode(String pkgName, int code) {
		Log.i("VpnDB", ">>> updateProductCode code[" + code + "] <<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (null == db) {
			Log.d("VpnDB", "[updateProductCode] db is null");
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("product_code", code);
			// Sets product_code on rows whose product_id equals the package name; when no row
			// matches, nothing is written.
			db.update("product", values, "product_id = ?",
					new String[] { pkgName });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

	}

	/**
	 * update product's VPN Mode
	 * 
	 * @param pkgName
	 *            package name
	 * @param isCloudMdoe
	 *            if VPN mode is cloud mode
	 * */
	public synchronized void updateProductVPNMode(String pkgName,
			boolean isCloudMdoe) {
		Log.i("VpnDB", ">>> updateProductVPNMode isCloud[" + isCloudMdoe
				+ "] <<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			// The boolean goes into ContentValues as a Boolean, which SQLite stores as 1 or 0, the
			// values that the readers compare is_cloud_mode against.
			values.put("is_cloud_mode", isCloudMdoe);
			db.update("product", values, "product_id = ?",
					new String[] { pkgName });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

	}

	/**
	 * Does nothing.
	 * */
	public synchronized void updateProductMaxBandwidthQuota(float maxQuota) {
	}

	/**
	 * Does nothing.
	 * */
	public synchronized void updateProductCurrentBandwidthUsage(
			float currentUsage) {
	}

	/**
	 * Returns 0 without reading any table.
	 */
	public synchronized float getProductTotalUsageQuota() {
		return 0;
	}

	/*
	 * Always returns false.
	 */
	public synchronized boolean isAnyCloudVPNEnabled() {
		Log.i("VpnDB", ">>> isAnyCloudVPNEnabled <<<");
		return false;
	}

	/**
	 * True as soon as one enabled product has a cloud flag equal to the requested mode; an empty
	 * product list gives false.
	 */
	public synchronized boolean isAnyVPNModeFeatureEnabled(boolean isCloudMode) {
		Log.i("VpnDB", ">>> isVPNModeEnabled[" + isCloudMode + "] <<<");
		boolean ret = false;

		ArrayList<ProductInfo> pInfoList = getProductList();
		for (ProductInfo pinfo : pInfoList) {

			if (isCloudMode) {
				Log.i("VpnDB", "pkgName:" + pinfo.productName + " isCloud:"
						+ pinfo.isCloudMode + ", isEnabled:" + pinfo.isEnable);

				if (pinfo.isCloudMode && pinfo.isEnable) {
					ret = true;
					break;
				}

			} else {
				if (!pinfo.isCloudMode && pinfo.isEnable) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public synchronized ArrayList<ProductInfo> getProductListByVPNMode(
			boolean isCloudMode) {
		ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
		ArrayList<ProductInfo> originList = getProductList();
		for (ProductInfo pinfo : originList) {
			// The XOR is false exactly when the two flags are equal, so isCloudMode true keeps
			// enabled cloud products and false keeps enabled local ones, in table order.
			if ((pinfo.isCloudMode ^ isCloudMode) == false) {
				if (pinfo.isEnable) {
					productList.add(pinfo);
				}
			}
		}
		return productList;
	}

	// Checks whether the current VPN owner's product is in cloud mode.
	public synchronized boolean isCloudVPNEnabled() {

		Log.i("VpnDB", "[isCloudVPNEnabled] >>> isCloudVPNEnabled <<<");
		ProductInfo owner = getVPNOwner();
		int ownerId = -1;
		// Stays true when the cursor is null or closed or the query throws; it becomes false only
		// when the owner's row is not in cloud mode.
		boolean ret = true;

		// A missing owner, whether from no vpn_host row or an unknown id, gives false before any
		// query.
		if (owner == null) {
			Log.w("VpnDB", "[isCloudVPNEnabled] owner is null");
			return false;
		} else {
			ownerId = owner._id;
		}

		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}
		Cursor cursor = null;

		String query = "Select * from product where is_cloud_mode=1 AND _id = "
				+ ownerId;
		try {
			cursor = db.rawQuery(query, null);
			if (null == cursor || cursor.isClosed()) {
				ret = true;
			} else {
				cursor.moveToFirst();
				// The owner's _id matches at most one row, so any row here means the owner is
				// marked cloud mode.
				if (cursor.getCount() > 0) {
					ret = true;
				} else {
					ret = false;
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return ret;
	}

	// Checks whether the current VPN owner's product is in local mode.
	public synchronized boolean isLocalVPNEnabled() {
		Log.i("VpnDB", "[isLocalVPNEnabled] >>> isLocalVPNEnabled <<<");
		ProductInfo owner = getVPNOwner();
		int ownerId = -1;
		// Mirrors isCloudVPNEnabled: true on a null or closed cursor or a failed query, false with
		// no owner or when the owner's row is in cloud mode.
		boolean ret = true;

		if (owner == null) {
			Log.w("VpnDB", "[isLocalVPNEnabled] owner is null");
			return false;
		} else {
			ownerId = owner._id;
		}

		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}
		Cursor cursor = null;

		String query = "Select * from product where is_cloud_mode=0 AND _id = "
				+ ownerId;
		try {
			cursor = db.rawQuery(query, null);
			if (null == cursor || cursor.isClosed()) {
				ret = true;
			} else {
				cursor.moveToFirst();
				if (cursor.getCount() >= 1) {
					ret = true;
				} else {
					ret = false;
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return ret;
	}

	/**
	 * Like getVpnInfoById but keyed by package name; yamatoVersion, productCode and features stay
	 * 0 in the result, and it returns null when the package has no row.
	 */
	public synchronized ProductInfo getCurrentProductInfo(String productName) {
		Log.v(TAG_DB, ">>> getCurrentProductInfo [" + productName + "]<<<");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}
		Cursor cursor = null;
		ProductInfo pro = null;

		String query = "Select * from product where product_id=?";
		try {
			cursor = db.rawQuery(query, new String[] { productName });

			if (cursor == null || cursor.getCount() <= 0) {
				Log.d(TAG_DB, "cursor is null!");
			} else {
				cursor.moveToFirst();

				pro = new ProductInfo();

				Log.d(TAG_DB, "cursor.getCount():" + cursor.getCount());
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				String productVersion = cursor.getString(2);
				String productStatus = cursor.getString(3);

				pro._id = id;
				pro.productName = name;
				pro.version = productVersion;
				pro.isEnable = dbUtils.getDecryptStatusString(name,
						productStatus);
				pro.isCloudMode = (cursor.getInt(4) == 1);
				cursor.close();
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return pro;
	}

	/**
	 * Has no lock of its own; setEnableProduct2DB and setEnableProductFeatures2DB call it while
	 * already holding the adapter lock.
	 */
	private void updateYamatoVersion(String pkgName, float yamatoVersion) {
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("yamato_version", yamatoVersion);
			db.update("product", values, "product_id = ?",
					new String[] { pkgName });
			db.close();
		} finally {
			db.close();
		}
	}

	/*
	 * Updates every record of yamato_features.
	 */
	public synchronized void updateCloudFeature(int feature) {

		Log.i("YAMATO_1.5", ">>> updateCloudFeature [" + feature + "]<<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (null == db) {
			Log.i("YAMATO_1.5", "[updateCloudFeature] db is null");
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("yamato_feature", feature);

			// On an empty table this writes nothing, so isCloudFeatuesRecord lets a caller choose
			// insertCloudFeature first.
			db.update("yamato_features", values, null, null);
			db.close();
		} finally {
			db.close();
		}
	}

	public synchronized void insertCloudFeature(int feature) {
		Log.v("YAMATO_1.5", ">>> insertCloudFeature [" + feature + "]<<<");
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (null == db) {
			Log.i("YAMATO_1.5", "[insertCloudFeature] db is null");
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("yamato_feature", feature);
			// Each call adds a new row; getCloudFeaures reads only the first row returned.
			db.insert("yamato_features", null, values);
			db.close();
		} finally {
			db.close();
		}
	}

	public synchronized boolean isCloudFeatuesRecord() {
		Log.v(TAG_DB, ">>> isCloudFeatuesRecord <<<");
		boolean ret = false;
		// Opens a writable handle but only queries; true when yamato_features holds at least one
		// row, false for a null database, no rows or an error.
		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (null == db) {
			return false;
		}

		Cursor cursor = null;

		try {
			String sqlCmd = "Select * from yamato_features";
			cursor = db.rawQuery(sqlCmd, null);

			if (cursor == null || cursor.getCount() <= 0) {
				Log.v(TAG_DB, "cursor is null!");
			} else {
				cursor.moveToFirst();
				ret = true;
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return ret;
	}

	public synchronized int getCloudFeaures() {
		Log.d("YAMATO_1.5", "getCloudFeatures");
		SQLiteDatabase db = mVpnSqlHelper.getReadableDatabase();

		if (null == db) {
			Log.d("YAMATO_1.5", "getCloudFeatures, sqldb is null, return 0");
			return 0;
		}

		Cursor cursor = null;
		int features = 0;
		try {
			String sqlCmd = "Select * from yamato_features";
			cursor = db.rawQuery(sqlCmd, null);

			if (cursor == null || cursor.getCount() <= 0) {
				Log.v("YAMATO_1.5", "cursor is null!");
			} else {
				cursor.moveToFirst();

				Log.i("YAMATO_1.5", "cursor.getCount():" + cursor.getCount());
				cursor.getInt(0);
				// Column 1 of the first row holds the value; the column 0 read above is discarded.
				// A result of 0 cannot be told apart from an empty table, a null database or an
				// error.
				features = cursor.getInt(1);

				Log.i("YAMATO_1.5", "features:" + features);

				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkCursorClosed(cursor);
		db.close();
		return features;
	}

	public synchronized void setEnableProductFeatures2DB(String pkgName,
			boolean isEnable, String version, int productFeatures) {
		// isEnable = 1, true, 0 false
		Log.v(TAG_DB, ">>> setEnableProductFeatures2DB enable[" + isEnable
				+ ", productFeatures: " + productFeatures + "]<<<");
		// Called with the original value, before any complement, so the existence check sees the
		// value as the caller passed it.
		boolean isAlreadyHasProductFeatures = checkFeaturesDataAlready(
				"product", "product_id", pkgName, productFeatures > 0);
		if (!isEnable) {
			// reverse all bits of [feature]
			productFeatures = ~productFeatures;
		}

		// The row is written for both states. The existence check above picks insert or
		// update.
		if (!isAlreadyHasProductFeatures) {
			insertProductFeatuesEnable2DB(pkgName, isEnable ? 1 : 0,
					version, productFeatures);
		} else {
			updateProductFeaturesEnable2DB(pkgName, isEnable ? 1 : 0,
					version, productFeatures);
		}

		// Currently, we only store enabled product's verion
		if (isEnable) {
			updateYamatoVersion(pkgName, YAMATO_VERSION);
		}
	}

	public synchronized void insertProductFeatuesEnable2DB(String pkgName,
			int isEnable, String version, int productFeatures) {
		Log.v(TAG_DB, ">>> insertProductFeatuesEnable2DB <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("product_id", pkgName);
			values.put("is_product_enable",
					dbUtils.getEncryptStatusString(pkgName, isEnable == 1));
			values.put("product_version", version);
			// Same row as insertProductEnable2DB writes, plus product_features, with the status
			// again keyed by the package name.
			values.put("product_features", productFeatures);
			db.insert("product", null, values);
			db.close();
		} finally {
			db.close();
		}
	}

	public synchronized void updateProductFeaturesEnable2DB(String id,
			int isEnable, String prodVersion, int productFeatures) {
		Log.i("VpnDB", ">>> updateProductFeaturesEnable2DB isEnable["
				+ isEnable + "] <<<");

		SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
		if (db == null) {
			return;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("is_product_enable",
					dbUtils.getEncryptStatusString(id, isEnable == 1));
			values.put("product_version", prodVersion);// update version
			values.put("product_features", productFeatures);
			// The id parameter is the package name; status, version and features change together
			// on the matching rows.
			db.update("product", values, "product_id = ?", new String[] { id });
			db.close();
		} finally {
			db.close();
		}
	}

	public void alterTableColumn() {
		if (mVpnSqlHelper != null) {
			// Delegates to the helper; the adapter adds no lock here, since this method is not
			// synchronized.
			mVpnSqlHelper.alterTableColumns();
		}
	}
}
