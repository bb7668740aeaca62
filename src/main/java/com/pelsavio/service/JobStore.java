/*
 * Keeps network jobs in two places: a HashMap from job id to JobContext in memory, and a SQLite
 * table jobStore in the jobStore.db file whose rows hold a job's id, status, type and its
 * JobArguments serialized with Java object streams. storeJob writes to both and deleteJob removes
 * from both. hasJob(uuid) and getJob check the map first, and on a miss they copy the database row
 * into memory with status status_initial. retore2MemoryJob loads every stored row into memory as
 * status_waitretry and asks NetworkBaseJob to schedule a run. One shared instance comes from
 * getInstance, and every public instance method is synchronized on it, so the map and the database
 * handle are guarded together.
 */
package com.pelsavio.service;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelsavio.service.NetworkJobManager.JobArguments;
import com.pelsavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobStore {

	public static final String TAG = ServiceConfig
			.makeLogTag(JobStore.class);

	/**
	 * Created lazily under the class lock in getInstance; after the first call, the Context passed
	 * by later calls is ignored.
	 */
	private static JobStore mInstance = null;

	private SQLiteDatabase jobStoreDatabase = null;
	private DatabaseUtils.InsertHelper jobInserter = null;
	/**
	 * The in-memory side, keyed by job id; it alone holds the cancel flag, run count and attached
	 * NetworkBaseJob, which the table does not store.
	 */
	private Map<String, JobContext> map;
	private static final String PK_COL = "_id";
	private static final String JOB_ID_COL = "job_id";
	private static final String JOB_STATUS_COL = "job_status";
	private static final String JOB_TYPE_COL = "job_type";
	private static final String JOB_PARA1_COL = "job_para1";
	/**
	 * Column positions in the InsertHelper, set by init and sureOpen and used by addDatabaseJob to
	 * bind values.
	 */
	private int JOB_ID_INDEX;
	private int JOB_STATUS_INDEX;
	private int JOB_TYPE_INDEX;
	private int JOB_PARA1_INDEX;
	/**
	 * Any stored version other than 2, including the 0 of a newly created file, makes init drop
	 * and recreate the table, which discards stored jobs.
	 */
	private static final int JOBSTORE_DATABASE_VERSION = 2;
	
	private JobStore(Context context) {
		map = new HashMap<String, JobStore.JobContext>();
		init(context);

	}

	public synchronized static JobStore getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new JobStore(context);
		}
		return mInstance;
	}

	/**
	 * The handle stays non-null after closing, so a later sureOpen takes its reopen branch.
	 */
	public synchronized void close() {
		jobStoreDatabase.close();
	}

	/**
	 * A null handle means init could not open the file even after deleting it once, so the file is
	 * deleted again and init retried. A closed handle is reopened without a version check, and the
	 * InsertHelper is rebuilt because the old one is bound to the closed database.
	 */
	public synchronized  void sureOpen(Context context) {
		if (jobStoreDatabase == null) {
			context.deleteDatabase("jobStore.db");
			init(context);
		}
		if (jobStoreDatabase != null && !jobStoreDatabase.isOpen()) {
			jobStoreDatabase = context.openOrCreateDatabase("jobStore.db", 0,
					null);
			if (jobStoreDatabase != null) {
				jobInserter = new DatabaseUtils.InsertHelper(
						jobStoreDatabase, "jobStore");
				JOB_ID_INDEX = jobInserter.getColumnIndex(JOB_ID_COL);
				JOB_STATUS_INDEX = jobInserter.getColumnIndex(JOB_STATUS_COL);
				JOB_TYPE_INDEX = jobInserter.getColumnIndex(JOB_TYPE_COL);
				JOB_PARA1_INDEX = jobInserter.getColumnIndex(JOB_PARA1_COL);
			}
		}
	}

	/**
	 * On SQLiteException the file is deleted and opened once more; if the delete fails, the handle
	 * and inserter stay null, and the database helpers then return null, false or an empty list,
	 * or do nothing.
	 */
	private void init(Context context) {
		try {
			jobStoreDatabase = context.openOrCreateDatabase("jobStore.db", 0,
					null);
		} catch (SQLiteException e) {
			if (context.deleteDatabase("jobStore.db")) {
				jobStoreDatabase = context.openOrCreateDatabase("jobStore.db",
						0, null);
			}
		}
		if (jobStoreDatabase != null
				&& jobStoreDatabase.getVersion() != JOBSTORE_DATABASE_VERSION) {
			// If the drop or the create throws, setTransactionSuccessful is skipped and
			// endTransaction rolls the work back.
			jobStoreDatabase.beginTransaction();
			try {
				upgradeCacheDatabase();
				bootstrapCacheDatabase();
				jobStoreDatabase.setTransactionSuccessful();
			} finally {
				jobStoreDatabase.endTransaction();
			}
		}
		if (jobStoreDatabase != null) {
			jobInserter = new DatabaseUtils.InsertHelper(jobStoreDatabase,
					"jobStore");
			JOB_ID_INDEX = jobInserter.getColumnIndex(JOB_ID_COL);
			JOB_STATUS_INDEX = jobInserter.getColumnIndex(JOB_STATUS_COL);
			JOB_TYPE_INDEX = jobInserter.getColumnIndex(JOB_TYPE_COL);
			JOB_PARA1_INDEX = jobInserter.getColumnIndex(JOB_PARA1_COL);
		}
	}

	/**
	 * Runs before bootstrapCacheDatabase, because the CREATE TABLE there has no IF NOT EXISTS and
	 * would fail on an existing table.
	 */
	private void upgradeCacheDatabase() {
		String dropCache = "DROP TABLE IF EXISTS jobStore";
		jobStoreDatabase.execSQL(dropCache);
		jobStoreDatabase.setVersion(JOBSTORE_DATABASE_VERSION);
	}
	
	private void bootstrapCacheDatabase() {
		if (jobStoreDatabase != null){
			// With UNIQUE ... ON CONFLICT REPLACE, inserting an existing job_id replaces that row,
			// so calling storeJob twice with one uuid leaves a single row holding the later
			// values.
			jobStoreDatabase.execSQL("CREATE TABLE jobStore (" + PK_COL
				+ " INTEGER PRIMARY KEY, " + JOB_ID_COL + " TEXT NOT NULL, "
					+ JOB_STATUS_COL + " TEXT, "
						+ JOB_TYPE_COL + " TEXT, "
				+ JOB_PARA1_COL + " BLOB, "
				+ " UNIQUE (" + JOB_ID_COL + ") ON CONFLICT REPLACE);");
		}
	}
	
	
	/**
	 * One table row with its arguments already deserialized; toString leaves the arguments out.
	 */
	public static class DatabaseJobResult {

		public String jobID = null;

		public String jobStatus = null;
		
		public String jobType = null;

		public JobArguments jobArguments = null;

		public DatabaseJobResult() {

		}

		public DatabaseJobResult(String jobID, String jobStatus, String jobType, JobArguments jobArguments) {
			super();
			this.jobID = jobID;
			this.jobStatus = jobStatus;
			this.jobType = jobType;
			this.jobArguments = jobArguments;
		}

		@Override
		public String toString() {
			return "DatabaseJobResult [jobID=" + jobID + ", jobStatus="
					+ jobStatus + ", jobType=" + jobType + "]";
		}


	}
	
	
	
	/**
	 * Returns null when there is no database, no matching row, a blob that cannot be deserialized,
	 * or an IllegalStateException; the cursor is closed in finally on every path.
	 */
	private DatabaseJobResult getDatabaseJobResult(String uuid){
		Cursor c =null;
		if (jobStoreDatabase == null) {
			return null;
		}
		try {
			c = jobStoreDatabase
					.rawQuery(
							"SELECT job_id, job_status, job_type, job_para1 FROM jobStore WHERE job_id = ?",
							new String[] { uuid });
			if (c.moveToFirst()) {
				DatabaseJobResult result = new DatabaseJobResult();
				result.jobID = c.getString(0);
				result.jobStatus = c.getString(1);
				result.jobType = c.getString(2);
				result.jobArguments = byte2JobArguments(c.getBlob(3));
				if (result.jobArguments == null) {
					Log.e(TAG, "read job arguments error "
							+ result.jobID);
					return null;
				}
				return result;
			}
			return null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "get job from database "
					+ e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
	}
	

	/**
	 * Checks existence only and never deserializes the blob, so a row with unreadable arguments
	 * still counts here.
	 */
	private boolean hasDatabaseJob(String uuid) {
		Cursor c = null;
		boolean result = false;
		if (jobStoreDatabase == null) {
			return false;
		}
		try {
			c = jobStoreDatabase.query("jobStore",
					new String[] { JOB_ID_COL }, JOB_ID_COL + "=?",
					new String[] { uuid }, null, null, null);
			if (c.moveToFirst()) {
				result = true;
			}
		} catch (IllegalStateException e) {
			Log.e("hasJob ", e);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * The id is passed as a bound argument; deleting an id with no row changes nothing, and SQL
	 * exceptions propagate to the caller.
	 */
	private void deleteDatabaseJob(String uuid) {
		if (jobStoreDatabase == null) {
			return;
		}
		jobStoreDatabase.execSQL("DELETE FROM " + "jobStore"
				+ " WHERE " + JOB_ID_COL + " = ?", new String[] { uuid });
	}
	
	/**
	 * Returns silently when no inserter exists, in which case storeJob still adds the job to
	 * memory only.
	 */
	private void addDatabaseJob(DatabaseJobResult result) {
		Log.d(TAG, "store job to database");
		if (jobInserter == null) {
			return;
		}
			jobInserter.prepareForInsert();
			jobInserter.bind(JOB_ID_INDEX, result.jobID);
			jobInserter.bind(JOB_STATUS_INDEX, result.jobStatus);
			jobInserter.bind(JOB_TYPE_INDEX, result.jobType);
			jobInserter.bind(JOB_PARA1_INDEX, JobArguments2byte(result.jobArguments));
			jobInserter.execute();

	}


	/**
	 * Deletes from both stores every job of the given type whose status is not status_run; with
	 * two jobs of one type in status_run and status_waitretry, only the second goes. The key set
	 * is copied because deleteJob removes map entries during the loop.
	 */
	public synchronized void filterJobs(String jobType) {
		Set<String> keySet = new HashSet<String>(map.keySet());
		for (String id : keySet) {
			JobContext context = map.get(id);
			if (context.jobType.equals(jobType)) {
				if(!context.jobStatus.equals("status_run")){
					Log.d(TAG, "Will filter job "+id+"for type "+jobType);
					deleteJob(id);
				}
			}
		}
	}
	
	
	/**
	 * Looks only in memory and skips the entry for uuid itself, so it is true only when some other
	 * id has the same type.
	 */
	public synchronized boolean hasJob(String jobType, String uuid) {
		Set<String> keySet = new HashSet<String>(map.keySet());
		for (String id : keySet) {
			JobContext context = map.get(id);
			if (!id.equals(uuid)) {
				if (context.jobType.equals(jobType)) {
					Log.d(TAG, "job already exist in memory "+jobType+"  jobID:"+id);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when data is null, the stream cannot be read or the class is not found; the
	 * stream is closed in finally.
	 */
	public static JobArguments byte2JobArguments(byte[] data) {
		ObjectInputStream in = null;
		JobArguments arguments  = null;
		if (data == null) {
			Log.e(TAG, "Read object from byte array error!");
			return null;
		}
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(data));
			arguments = (JobArguments) in.readObject();
			return arguments;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.e(TAG, "Read object from byte array error!");
		return null;
	}


	/**
	 * Returns null when writing fails, and that null is what addDatabaseJob then binds.
	 */
	public static byte[] JobArguments2byte(JobArguments obj) {
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		byte[] data = null;
		try {
			out = new ObjectOutputStream(byteOutputStream);
			out.writeObject(obj);
			data = byteOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (null == data) {
			Log.e(TAG, "write object to byte array error!");
		}
		return data;
	}



	private boolean hasMemoryJob(String uuid) {
		Log.d(TAG, "query memory job "+uuid);
		if (map.containsKey(uuid)) {
			return true;
		} else {
			return false;
		}
	}

	private void deleteMemoryJob(String uuid) {
		Log.d(TAG, "delete memory job "+uuid);
		map.remove(uuid);
	}
	
	/**
	 * Keeps the cancel flag of an existing entry, so re-storing a cancelled job does not revive
	 * it; the run count and attached job are not carried over and restart at 0 and null. The
	 * nested getJob finds the entry in memory and does not read the database.
	 */
	private void addMemoryJob(String uuid, JobArguments arguments, String jobType, String jobStatus){
		boolean oldCancelStatus = false;
		if(hasMemoryJob(uuid)){
			Log.d(TAG, "update memory store for "+uuid);
			if(getJob(uuid)!=null){
				oldCancelStatus = getJob(uuid).isCancel();
			}
		}
		JobContext context = new JobContext(arguments, jobType, jobStatus);
		context.isCancel = oldCancelStatus;
		Log.d(TAG, "add memory job "+uuid);
		map.put(uuid, context);
	}
	
	private JobContext getMemoryJob(String uuid){
		return map.get(uuid);
	}
	
	
	/**
	 * Changes memory only; the table's status column keeps the value written by storeJob. An id
	 * missing from the map returns false without looking in the database.
	 */
	public synchronized boolean updateMemoryJobStatus(String uuid, String jobStatus){
		Log.d(TAG, "update "+jobStatus+" for "+uuid);
		JobContext context = map.get(uuid);
		if(context==null){
			Log.e(TAG, "update job tatus find empty for "+uuid);
			return false;
		}
		context.setJobStatus(jobStatus);
		return true;
	}
	
	
	public synchronized boolean updateMemoryJob(String uuid, NetworkBaseJob job){
		JobContext context = map.get(uuid);
		if(context==null){
			Log.e(TAG, "update job find empty for "+uuid);
			return false;
		}
		context.setJob(job);
		return true;
	}
	
	
	
	/**
	 * Builds a new list on each call, but it holds the same JobContext objects as the map, so
	 * changes made through it reach the store.
	 */
	public synchronized List<JobContext> getAllMemoryJobForStatus(String status){
		List<JobContext> list = new LinkedList<JobStore.JobContext>();
		Set<String> keySet = map.keySet();
		for(String uuid:keySet){
			if(map.get(uuid).jobStatus.equals(status)){
				Log.d(TAG, "find job "+uuid+" match status "+status);
				list.add(map.get(uuid));
			}
		}
		return list;
	}
	
	
	/**
	 * Writes the database first, then memory; an existing id is replaced in both.
	 */
	public synchronized void storeJob(String uuid, String jobType, String jobStatus, JobArguments arguments){
		addDatabaseJob(new DatabaseJobResult(uuid, jobStatus, jobType, arguments));
		addMemoryJob(uuid, arguments, jobType, jobStatus);
	}
	
	
	/**
	 * On a memory miss the row is loaded with status status_initial whatever status was stored,
	 * and a row whose arguments cannot be read counts as absent.
	 */
	public synchronized boolean hasJob(String uuid) {
		if(hasMemoryJob(uuid)){
			
		}else{
			Log.d(TAG, "Find no job in memory "+uuid);
			//find in db
			DatabaseJobResult result = getDatabaseJobResult(uuid);
			if(result==null){
				Log.d(TAG, "Database also has no job "+uuid);
				return false;
			}else{
				Log.w(TAG, "Copy job from database2memory "+uuid);
				addMemoryJob(uuid, result.jobArguments, result.jobType, "status_initial");
			}
		}
		return true;
	}
	
	
	/**
	 * If the database delete throws, the memory entry is kept because deleteMemoryJob is skipped;
	 * the exception is logged and not rethrown.
	 */
	public synchronized void deleteJob(String uuid){
		try{
			deleteDatabaseJob(uuid);
			deleteMemoryJob(uuid);
		}catch(Exception e){
			Log.d(TAG, "deleteJob fail "+e.getMessage());
		}
	}
	
	/**
	 * Can load the job from the database into memory as a side effect of hasJob.
	 */
	public synchronized JobContext getJob(String uuid){
		if(!hasJob(uuid)){
			return null;
		}
		return getMemoryJob(uuid);
	}
	
	
	/**
	 * Skips rows whose arguments cannot be read; on IllegalStateException the rows read so far are
	 * still returned.
	 */
	private List<DatabaseJobResult> getAllDatabaseJob(){
		List<DatabaseJobResult> list = new ArrayList<JobStore.DatabaseJobResult>();
		Cursor c =null;
		if (jobStoreDatabase == null) {
			return list;
		}
		try {
			c = jobStoreDatabase
					.rawQuery(
							"SELECT job_id, job_status, job_type, job_para1 FROM jobStore",
							null);
			while (c.moveToNext()) {
				DatabaseJobResult result = new DatabaseJobResult();
				result.jobID = c.getString(0);
				result.jobStatus = c.getString(1);
				result.jobType = c.getString(2);
				result.jobArguments = byte2JobArguments(c.getBlob(3));
				if (result.jobArguments == null) {
					Log.e(TAG, "read job arguments error in get all jobs "
							+ result.jobID);
					continue;
				}
				list.add(result);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "get job from database "
					+ e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	

	
	
	
	/**
	 * Map entries win over rows with the same id. For a type in SINGLE_JOB_SET, filterJobs runs
	 * before each insert and removes earlier status_waitretry entries of that type from both
	 * stores, so of several rows of such a type only the one processed last remains. scheduleJob
	 * is called with 1000L only if at least one row was added.
	 */
	public synchronized void retore2MemoryJob(AlarmManager am, Context context) {
		List<DatabaseJobResult> allDatabaseJob = getAllDatabaseJob();
		boolean needReschedule = false;
		for (DatabaseJobResult result : allDatabaseJob) {
			if (hasMemoryJob(result.jobID)) {
				Log.w(TAG, "memory already has job "+result.jobID);
			} else {
				JobContext context1 = new JobContext(result.jobArguments,
						result.jobType, "status_waitretry");
				
				//first filter the old jobs
				
				if(ServiceConfig.SINGLE_JOB_SET.contains(context1.jobType)){
					filterJobs(context1.jobType);
				}
				map.put(result.jobID, context1);
				Log.d(TAG, "will restart job from database for "+result.jobID);
				needReschedule = true;
			}
		}

		if (needReschedule) {
			//schedule the restored jobs to run
			NetworkBaseJob.scheduleJob(1000L, am, context);
		}
	}
	
	

	
	/**
	 * An unknown id returns true, so it is treated as cancelled; a job just loaded from the
	 * database starts with the flag false.
	 */
	public synchronized boolean isCancelJob(String uuid){
		JobContext job = getJob(uuid);
		if(job==null){
			Log.w(TAG, "No job for checking cancel "+uuid);
			return true;
		}
 		boolean isCancel = job.isCancel();
		Log.w(TAG, "check job cancel result "+isCancel);
		return isCancel;
	}
	
	/**
	 * Sets the flag in memory only; the table has no column for it.
	 */
	public synchronized void cancelJob(String uuid){
		JobContext job = getJob(uuid);
		if(job==null){
			Log.w(TAG, "No job for cancel "+uuid);
			return ;
		}
		Log.d(TAG, "Cancel job for "+uuid);
		job.setCancel(true);
	}
	
	/**
	 * Empties the map and every row of the table.
	 */
	public synchronized void clearJobs(){
		map.clear();
		jobStoreDatabase.execSQL("DELETE FROM jobStore",new Object[]{});
	}
	
	
	
	/**
	 * An unknown id gives 0, the same as a job that has not yet been retried.
	 */
	public synchronized int getRetryTimes(String uuid){
		JobContext job = getJob(uuid);
		if(job==null){
			Log.w(TAG, "No job for getting retry times "+uuid);
			return 0;
		}
		int runTimes = job.getRunTimes();
		Log.d(TAG, "job retry times "+runTimes);
		return runTimes;
	}
	
	public synchronized void addRetryTimes(String uuid){
		JobContext job = getJob(uuid);
		if(job==null){
			Log.w(TAG, "No job for adding retry times "+uuid);
			return ;
		}
		job.addRunTimes();
	}
	
	
	/**
	 * In-memory record of one job; runTimes, job and isCancel exist only here and are lost when
	 * the entry is removed.
	 */
	public static class JobContext{
		private int runTimes = 0;
		public NetworkBaseJob job= null;
		boolean isCancel = false;
		public JobArguments arguments;
		public JobContext(JobArguments arguments, String jobType, String jobStatus) {
			super();
			this.arguments = arguments;
			this.jobType = jobType;
			this.jobStatus = jobStatus;
		}
		public String jobType;
		public String jobStatus;
		
		public int getRunTimes() {
			return runTimes;
		}
		/**
		 * The count wraps: 9 becomes (9+1)%10 = 0, so it always stays in 0..9.
		 */
		public void addRunTimes() {
			//loop run times
			this.runTimes = (this.runTimes+1)%10;
		}
		public NetworkBaseJob getJob() {
			return job;
		}
		public void setJob(NetworkBaseJob job) {
			this.job = job;
		}
		public String getJobType() {
			return jobType;
		}
		public void setJobType(String jobType) {
			this.jobType = jobType;
		}
		public String getJobStatus() {
			return jobStatus;
		}
		public void setJobStatus(String jobStatus) {
			this.jobStatus = jobStatus;
		}
		public boolean isCancel() {
			return isCancel;
		}
		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
	}
	
	
	
}
