/*
 * Runs a release callback for an object once a chosen holder object becomes unreachable. Each
 * registration maps a PhantomReference to the holder, tied to one shared queue, to its callback. A
 * low-priority background thread, started on the first registration, polls that queue and runs the
 * matching callback. RefWrapper is the usual holder, so dropping a wrapper leads in time to its
 * object being released.
 */
package com.melvera.ORV.NavigationService.Routing;

import android.util.Log;

import com.quanotra.Common.ReferenceCountable;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutoReleasePool {
	public static class AutoReleasHandler implements IAutoReleasable{
		private final ReferenceCountable obj;
		
		public AutoReleasHandler(ReferenceCountable obj) {
			this.obj = obj;
		}

		@Override
		public void onAutoRelease() {
			// Runs on the auto-release thread, not on the thread that registered the object.
			if(obj != null)obj.release();
		}		
	}
	
	public interface IAutoReleasable{
		public void onAutoRelease();
	}
	
	public static final class RefWrapper<T extends ReferenceCountable>{
		private final T mObj;
		
		/**
		 * Builds a wrapper with no object that is never registered, so isValid returns false and
		 * nothing is released for it.
		 */
		public static <T extends ReferenceCountable> RefWrapper<T> Null(){
			return new RefWrapper<T>();
		}
		
		private  RefWrapper(){
			mObj = null;
		}
		
		/**
		 * Registering with a null object does nothing, so nothing is released for it.
		 */
		public RefWrapper(T obj){
			mObj = obj;			
			AutoReleasePool.addToAutoRelease(this, mObj);			
		}
		
		
		public T get(){
			return mObj;
		}
		
		public boolean isValid(){
			return mObj != null;
		}
	}
	
	
	
	public final static ReferenceQueue<Object> g_mRefQueue = new ReferenceQueue<Object>();
	/**
	 * Keeps each PhantomReference strongly reachable until it is dequeued, because a reference
	 * object that is itself collected is never enqueued and its callback would not run. Reference
	 * does not override equals, so lookups match by identity.
	 */
	public final static Map<Reference<Object>, IAutoReleasable> g_mRefPool =  new ConcurrentHashMap<Reference<Object>, IAutoReleasable>();
	public static AutoReleaseThread g_mRefThread = null; 
	
	private static synchronized void createThreadIfNeeded(){
		if(g_mRefThread == null){
			g_mRefThread = new AutoReleaseThread();
			g_mRefThread.start();
		}
	}
	
	/**
	 * Only clears the run flag, so the old thread can still finish its current wait of up to 5000
	 * ms before it exits. The next registration then starts a new thread.
	 */
	public static synchronized void stopThread(){
		if(g_mRefThread != null){
			g_mRefThread.askStop();
			g_mRefThread = null;
		}		
	}
	
	
	private static class AutoReleaseThread extends Thread{
		private volatile boolean mbIsRun = true;
		private final static int DELAY_BEETWEEN_CHECKS = 5000;
		private Reference<Object> ref = null;
		public AutoReleaseThread() {
			super("Auto Release Thread");
			setPriority(MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			while(mbIsRun){
				//======================= запрашиваем ссылку с фантомной очереди
				try{ref = (Reference<Object>) g_mRefQueue.poll();}catch(ClassCastException cce){ref = null;}
				
				//======================= освобождаем связанный объект
				if(ref != null){
					// Removing before calling means each callback runs at most once.
					final IAutoReleasable mDirectRelease = g_mRefPool.remove(ref);					
					if(mDirectRelease != null){
						try{
							mDirectRelease.onAutoRelease();
							Log.e("AutoReleasePool", "Object released");
						}catch(Exception e){
							Log.e("AutoReleasePool", "An exception caused while trying to release object");
							e.printStackTrace();
						}
					}
					ref = null;
					yield();
				}else{
					//======================= если нет ссылок на освобожденные объекты, то ждём
					synchronized (this) {
						// Waits 5000 ms between empty polls, so a release can come up to that long
						// after the reference is enqueued.
						try{wait(DELAY_BEETWEEN_CHECKS);}catch(InterruptedException e){};
					}					
				}
			}
		}
		
		public void askStop(){
			mbIsRun = false;
		}
	}
	
	public static void addToAutoRelease(Object holderObject, IAutoReleasable object){
		if(holderObject != null && object != null){
			createThreadIfNeeded();
			g_mRefPool.put(new PhantomReference<Object>(holderObject, g_mRefQueue), object);			
		}
	}
	
	public static void addToAutoRelease(Object holderObject, ReferenceCountable object){
		if(holderObject != null && object != null){
			createThreadIfNeeded();
			g_mRefPool.put(new PhantomReference<Object>(holderObject, g_mRefQueue), new AutoReleasHandler(object));			
		}
	}
}
