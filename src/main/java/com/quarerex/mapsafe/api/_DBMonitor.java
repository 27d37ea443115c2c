/*
 * Serializes database access between threads by priority. Callers call lockIfRequired, then
 * startTransaction, then commitTransaction or rollbackTransaction, and finally unlock.
 * lockIfRequired blocks until no thread holds the lock and no request of higher priority is
 * pending, then records the calling thread as holder. unlock clears the holder and wakes all
 * waiting threads. Commit and rollback pass through to the dao only when called from the holding
 * thread; otherwise they return false.
 */
package com.quarerex.mapsafe.api;

import android.util.Log;

class _DBMonitor {
	
	enum Priority{ Sync, Auto, User, Read };
	private static final String TAG="DB Lock";

	private Thread lockingThread;
	private boolean isLocked = false;
	private Priority lockingPriority = null;
	// number of pending or active lock requests per priority
	private int autoQueue =0;
	private int userQueue =0;
	private int readQueue =0;
	_UserDatabaseHelper dao;
	private long startLock=0;
	private long endLock=0;
	
	_DBMonitor(_UserDatabaseHelper dao) {
		this.dao=dao;
	}
	protected void setDao(_UserDatabaseHelper dao) {
		this.dao = dao;
	}	
	
	void startTransaction(){
		startDBTransaction();
	}
	
	boolean commitTransaction(Priority prio){
		if (lockingThread!=Thread.currentThread()) 
			return false;
		commitDBTransaction();		
		return true;
	}
	
	boolean rollbackTransaction(Priority prio){
		if (lockingThread!=Thread.currentThread()) 
			return false;
		rollbackDBTransaction();
		return true;
	}

	synchronized boolean lockIfRequired(Priority prio) {
		     
		// When the holder asks again at Auto priority, no second lock is taken and false is
		// returned, so no matching unlock should follow.
		if (Thread.currentThread() == lockingThread && prio == Priority.Auto ) 
			{
			return false;			
			} 
		else 
			{
			incrementQueue(prio);
			boolean interrupted = false;
			// wait until the lock is free and no request of higher priority is pending
			while (isLocked || hasMorePrioWriters(prio)) {
				try {
					wait();
				} catch (InterruptedException e1) {
					// An interrupt does not end the wait; it is remembered and the interrupt flag
					// is set again once the lock is held.
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			isLocked=true;
			lockingThread = Thread.currentThread();
			lockingPriority=prio;	
			if (lockingPriority==Priority.Sync) {
				startLock=System.currentTimeMillis();
				// Frame 3 of the stack points at a caller further up the chain, whose file and
				// line are logged.
				Log.d(TAG,"Lock obtained by sync process. "+Thread.currentThread().getStackTrace()[3].getFileName()+":"+Thread.currentThread().getStackTrace()[3].getLineNumber());				
			}
			
			
			return true;
		}

	}

	synchronized void unlock() {		
		if (lockingThread == Thread.currentThread()) {
			decrementQueue(lockingPriority);
			if (lockingPriority == Priority.Sync ) {
				endLock=System.currentTimeMillis();
				Log.d(TAG,"Lock released by sync process. Duration ms ="+(endLock-startLock));					
			}
			isLocked = false;
			lockingPriority=null;
			lockingThread=null;			
			notifyAll();			
		} else {
			throw new RuntimeException(
					"Strange thing happened. Unlock attempt from a thread that was not locking!");
		}
	}
	
	/**
	 * Read outranks User, User outranks Auto, and Auto outranks Sync. For example, a User request
	 * waits while readQueue is 1, but a Read request only waits for isLocked.
	 */
	private boolean hasMorePrioWriters(Priority prio){		
		switch (prio) {
		case Sync:
			return (readQueue + userQueue + autoQueue > 0);				
		case Auto:
			return (readQueue + userQueue > 0 );			
		case User:
			return (readQueue >0 );
		case Read:
			return false;
		}
		return false;
	}

	private void incrementQueue(Priority prio){		
		switch (prio) {
			case Auto:
				autoQueue++;
				return;
			
			case User:
				userQueue++;
				return;
				
			case Read:
				readQueue++;
				return;
			// Sync requests are never counted, so they never hold back requests of other
			// priorities.
			case Sync:
		}				
	}

	private void decrementQueue(Priority prio){
		
		switch (prio) {
			case Auto:
				autoQueue--;
				return;
			case User:
				userQueue--;
				return;
			case Read:
				readQueue--;
				return;
			case Sync:
		}
		
	}
	
	private void startDBTransaction() {
		dao.startTransaction();
	}

	private void commitDBTransaction() {
		dao.commitTransaction();
	}

	private void rollbackDBTransaction() {
		dao.rollbackTransaction();
	}
	
	protected boolean isInLockingThread(){
		return lockingThread==Thread.currentThread();	
	}
	
	
}
