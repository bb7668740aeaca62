/*
 * Holds a lock from beforeExcution until afterExcution so that jobs using this delegate run one at
 * a time.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.util.concurrent.locks.ReentrantLock;

// Serializes job execution through one shared lock
public class ExclusiveJobDelegate implements HTTPPostJob.ExcutionDelegate{
	public static final String TAG = ServiceConfig.makeLogTag(ExclusiveJobDelegate.class);
	
	/**
	 * Static, so all instances share it.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	@Override
	public void beforeExcution() {
		lock.lock();
	}

	@Override
	public void afterExcution() {
		// unlock throws if the calling thread does not hold the lock; that is logged and
		// swallowed.
		try{
			lock.unlock();
		}catch(Exception e){
			Log.w("TAG", "Exception happens during unlock job lock");
		}
	}
}
