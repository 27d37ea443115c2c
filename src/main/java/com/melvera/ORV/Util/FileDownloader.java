/*
 * Downloads files from URLs into one destination folder on a fixed-size thread pool, and reports
 * the results through a Handler. downloadFile wraps each request in an ActionDesription and a
 * DownloadAction, then submits it to CustomThreadPoolExecutor. Each action writes the file and
 * runs the optional post-process listener on the worker thread. It then posts a completed or error
 * message to the shared NotificationHandler, which forwards it to the current DownloadListener.
 * The executor counts tasks that were submitted but have not finished, and it posts a started
 * message when that count leaves zero and an ended message when it returns to zero.
 */
package com.melvera.ORV.Util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloader {

	/**
	 * Bytes read per chunk; an interrupt is also checked once per chunk.
	 */
	private static final int DEFAULT_READ_BUFFER_SIZE = 1024; 
	
	
	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs FileDownloader, and every listener callback runs on that thread.
	 */
	protected final NotificationHandler mHandler = new NotificationHandler(); 
	/**
	 * May be null, in which case completions carry no post-process result.
	 */
	private final PostProcessListener mPostProcessListener;
	private final CustomThreadPoolExecutor mExecutor;
	
	/**
	 * Joined to the file name with plain concatenation, so it must end with a path separator, e.g.
	 * "/data/dl/" + "a.png".
	 */
	protected final String mDestinationPath;
	/**
	 * True makes an existing file at the target path count as downloaded, with no request made;
	 * false deletes any existing file before downloading.
	 */
	private final boolean bUseExistedFile;
	
	/**
	 * Called on the worker thread after a successful download and before the completion is posted;
	 * a non-null return is attached to the description given to onDownloadCompleted.
	 */
	public static interface PostProcessListener {
		public abstract Object doPostProcessAction(ActionDesription downloaded);
	}
	
	/**
	 * onDownloadStarted and onDownloadEnded bracket a whole batch of queued downloads, not each
	 * single file.
	 */
	public static interface DownloadListener {
		public abstract void onDownloadCompleted(Object tag, String fileName, Object postProcessResult);
		public abstract void onDownloadError(Object tag, String fileName);
		public abstract void onDownloadStarted();
		public abstract void onDownloadEnded();
	}
	
	
	/**
	 * workers is used as both the core and the maximum pool size.
	 */
	public FileDownloader(int workers, String destpath, PostProcessListener listener, boolean bUseExistedFile) {
		this.mPostProcessListener = listener;
		this.mDestinationPath = destpath;
		this.bUseExistedFile = bUseExistedFile;
		
		this.mExecutor = createCustomExecutor(workers);
	}
	
	/**
	 * With one worker, downloads run one at a time in submission order.
	 */
	public FileDownloader(String destpath, PostProcessListener listener, boolean bUseExistedFile) {
		this.mPostProcessListener = listener;
		this.mDestinationPath = destpath;
		this.bUseExistedFile = bUseExistedFile;
		
		this.mExecutor = createCustomExecutor(1);
	}
	
	private CustomThreadPoolExecutor createCustomExecutor(int workers) {
		CustomThreadPoolExecutor executor = new CustomThreadPoolExecutor(workers, this.mHandler);
		return executor;
	}
	
	/**
	 * The handler keeps only a weak reference, so the caller must hold the listener itself or
	 * callbacks silently stop.
	 */
	public void setListener(DownloadListener listener) {
		this.mHandler.setListener(listener);
	}
	
	/**
	 * Returns true once the job is queued, not when it finishes; false if submit throws, for
	 * example after shutdown. The outcome arrives later through the listener, identified by tag
	 * and filename.
	 */
	public boolean downloadFile(Object tag, String url, String filename) {
		boolean bRes = false;
		try {
			mExecutor.submit(new DownloadAction(
				mHandler
				, new ActionDesription(url, this.mDestinationPath, filename, tag)
				, mPostProcessListener
				, this.bUseExistedFile
				)
			);
			
			bRes = true;
		} catch (RejectedExecutionException e) {
			
		} catch (NullPointerException e){
			
		}
		return bRes;
	}
	
	/**
	 * Interrupts running downloads, discards queued ones, and drops notifications already posted
	 * but not yet delivered.
	 */
	public void shutdown() {
		this.mExecutor.shutdownNow();
		this.mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * False for directories as well as for missing paths.
	 */
	public static boolean isFileExists(String file) {
		File fi = new File(file);
		return (fi.exists() && fi.isFile());
	}
	
	/**
	 * Sums only regular files directly inside the folder, not subfolders; returns 0 for a missing
	 * path, a non-directory, or when listFiles returns null.
	 */
	public long getFolderSize(String folderpath) {
		long length = 0;
	    File dir = new File(folderpath);
	    if (dir != null && dir.exists() && dir.isDirectory()){
		    File[] files = dir.listFiles();
		    if (files != null) {
			    for(File file : files) {
			        if(file.isFile()) {
			            length += file.length();
			        }
			    }
		    }
	    }
	    return length;
	}
	
	
	/**
	 * Turns messages posted from worker threads into DownloadListener calls on the handler's own
	 * looper thread.
	 */
	public static class NotificationHandler extends Handler {
		

        /**
         * Distinct what codes for the four notification kinds, used only inside this handler.
         */
        static final int MSG_COMPTETED = 235167;
        static final int MSG_ERROR = 235157;
        static final int MSG_STARTED = 235147;
        static final int MSG_ENDED = 235137;
        
        /**
         * Starts empty, so messages handled before setListener reach no one.
         */
        private WeakReference<DownloadListener> mListener = new WeakReference<FileDownloader.DownloadListener>(null); 
        
        @Override
        public void handleMessage(Message msg) {
    	
    		// Never null: started and ended messages carry no description and get an all-null
    		// placeholder.
    		ActionDesription desc = getDescription(msg);
    	
    		DownloadListener listener = this.mListener.get();
    		if (msg.what == MSG_COMPTETED){
    			if (listener != null) {
    				listener.onDownloadCompleted(desc.mTag, desc.mFileName, desc.mPostProcessResult);
    			}
    		} else if (msg.what == MSG_ERROR){
                if (listener != null) {
    				listener.onDownloadError(desc.mTag, desc.mFileName);
    			}
    		} else if (msg.what == MSG_STARTED) {
    			if (listener != null) {
    				listener.onDownloadStarted();
    			}
			} else if (msg.what == MSG_ENDED) {
    			if (listener != null) {
    				listener.onDownloadEnded();
    			}
			} else {
                // Codes outside the four above go to the base Handler.
                super.handleMessage(msg);
            }
        }
    	
        public void sendCompleted(ActionDesription desc) {
        	sendActionMessage(MSG_COMPTETED, desc);
        }
        
        public void sendError(ActionDesription desc) {
        	sendActionMessage(MSG_ERROR, desc);
        }
        
        public void sendDownloadStarted() {
        	sendActionMessage(MSG_STARTED, null);
        }
        
        public void sendDownloadEnded() {
        	sendActionMessage(MSG_ENDED, null);
        }
        
        private void sendActionMessage(int msg_what, ActionDesription desc) {
        	Message msg = Message.obtain();
        	msg.what = msg_what;
        	msg.obj = desc;
        	sendMessage(msg);
        }
        
        /**
         * Falls back to an all-null description when obj is null or not an ActionDesription, so
         * the callbacks always have fields to read.
         */
        private ActionDesription getDescription(Message msg) {
        	ActionDesription desc = null;
        	try {
        		desc = (ActionDesription)msg.obj;
        	} catch (NullPointerException e) {
    		} catch (ClassCastException e) {
    		}
        	
        	if (desc == null)
        		desc = new ActionDesription(null, null, null, null, null);
        	
        	return desc;
        }
        
        /**
         * Replaces any previous listener; passing null turns callbacks off.
         */
        public void setListener(DownloadListener listener) {
        	this.mListener = new WeakReference<DownloadListener>(listener);
        }
        
        private NotificationHandler() {super();}
    }
	
	/**
	 * Immutable description of one download; a post-process result is added by copying.
	 */
	public static class ActionDesription {
		public final String mUrl;
		public final String mDestPath;
		public final String mFileName;
		public final Object mTag;
		public final Object mPostProcessResult;
		
		public ActionDesription(String url, String destpath, String filename, Object tag) {
			this.mUrl = url;
			this.mDestPath = destpath;
			this.mFileName = filename;
			this.mTag = tag;
			this.mPostProcessResult = null;
		}
		
		public ActionDesription(String url, String destpath, String filename, Object tag, Object postProcessResult) {
			this.mUrl = url;
			this.mDestPath = destpath;
			this.mFileName = filename;
			this.mTag = tag;
			this.mPostProcessResult = postProcessResult;
		}
		
		/**
		 * Leaves the receiver unchanged and returns a copy carrying the result.
		 */
		public ActionDesription setPostProcessResult(Object postProcessResult) {
			return new ActionDesription(mUrl, mDestPath, mFileName, mTag, postProcessResult);
		}
	}
	
	/**
	 * One download job: it fetches the URL into mDestPath + mFileName, then reports once through
	 * the handler unless it was interrupted.
	 */
	public static class DownloadAction implements Runnable {
		
		/**
		 * Weak references keep a queued job from holding the handler or the post-process listener
		 * alive.
		 */
		private WeakReference<NotificationHandler> mHandler = new WeakReference<NotificationHandler>(null);
		private WeakReference<PostProcessListener> mPostProcess = new WeakReference<PostProcessListener>(null);
		
		private boolean mDownloadSuccesful = false;
		private final boolean mbUseExisted;
		private final ActionDesription mDesc;
		
		/**
		 * The synchronized block pairs with the one in run; a null desc is rejected with
		 * IllegalArgumentException.
		 */
		public DownloadAction(NotificationHandler handler, ActionDesription desc, PostProcessListener postProcessListener, boolean bUseExistedFile) {
			synchronized (this) {
				this.mHandler = new WeakReference<NotificationHandler>(handler);
				this.mPostProcess = new WeakReference<FileDownloader.PostProcessListener>(postProcessListener);
			}
			
			this.mbUseExisted = bUseExistedFile;
			
			if (desc != null) this.mDesc = desc;
			else throw new IllegalArgumentException("ActionDesription can not be null");
		}
		
		@Override
		public void run() {
			
			boolean bRes = false;
			String fullpath = this.mDesc.mDestPath + this.mDesc.mFileName; 
			
			// A reused existing file sets bRes, which skips the download but still posts a
			// completion.
			if (mbUseExisted) {
				bRes = isFileExists(fullpath);
			} else {
				// Removes any stale file so a failed download cannot leave old content behind; a
				// missing file is fine.
				deleteFile(fullpath);
			}
			
			if (!bRes) {
				// Null when the URL is malformed or the connection cannot be opened, which leaves
				// bRes false and leads to an error report.
				URLConnection connection = getConnection(this.mDesc.mUrl);
				if (connection != null) {
					dumpHeaders(connection.getHeaderFields());
					InputStream input = null;
					OutputStream out = null;
					try {
						input = connection.getInputStream();
						out = new FileOutputStream(fullpath);
					
						int len; 
						byte buf[]=new byte[DEFAULT_READ_BUFFER_SIZE];
						int size = 0;
						// Thread.interrupted clears the flag, so it is set again before breaking,
						// letting the check after the loop and the one before notifying still see
						// it.
						while ((len=input.read(buf))!=-1) {
							if (Thread.interrupted()) {
								Thread.currentThread().interrupt();
								break;
							}
							size += len;
							out.write(buf, 0, len);
						}
						out.flush();
						
						// Success only when the loop reached end of stream without an interrupt.
						bRes = !Thread.currentThread().isInterrupted();
					} catch (FileNotFoundException e) {
						logError("Can not create a file '" + fullpath + "'. " + e.getLocalizedMessage());
					} catch (IOException e) {
						logError("I/O error while downloading a file. " + e.getLocalizedMessage());
					} finally {
						try {
							if (input != null) input.close();
							if (out != null) out.close();
						} catch (IOException e) {
							logError("I/O error while closing streams. " + e.getLocalizedMessage());
						}
					}
				}
				
				
				// Deletes partial output so a later run with reuse enabled does not treat it as
				// complete.
				if (!bRes) deleteFile(fullpath);
			}

			this.mDownloadSuccesful = bRes;
			
			// An interrupted job, for example after shutdownNow, posts neither completion nor
			// error. This call also clears the interrupt flag.
			if (!Thread.interrupted()) {
				synchronized (this) {
					NotificationHandler handler = mHandler.get();
					if (handler != null) {
						if (bRes) {
							Object postProcessResult = null;
							PostProcessListener listener = mPostProcess.get();
							if (listener != null) {
								// Runs on the worker thread, so the listener may do slow work but
								// must not touch views.
								postProcessResult = listener.doPostProcessAction(this.mDesc);
							}
							
							handler.sendCompleted(postProcessResult != null ? this.mDesc.setPostProcessResult(postProcessResult) : this.mDesc);
						} else {
							handler.sendError(this.mDesc);
						}
					}
				}
			}
		}
		
		/**
		 * Logs at info level each header key and its indexed values; for HTTP connections the null
		 * key holds the status line.
		 */
		private void dumpHeaders(Map<String, List<String>> headers) {
			String tag = "dumpResultValue";
	        if (headers != null) {
	        	Set<String> keys = headers.keySet();
	        	if (keys != null) {
	        		for (String key : keys) {
	        			if (key != null) {
	        				Log.i(tag,  "+Header key:" + key);
	        				List<String> values = headers.get(key);
	        				if (values != null) {
	        					for (int n = 0; n < values.size(); n++){
	        						Log.i(tag,  "++++ " + n + "." + values.get(n));
	        					}
	        				} else {
	        					Log.i(tag,  "++++ null");
	        				}
	        			} else {
	        				Log.i(tag,  "+Header key: null");
	        			}
	        		}
	        	} else {
	        		Log.i(tag,  "No keys");
	        	}
	        } else {
	        	Log.i(tag,  "No headers");
	        }
		}
		
		/**
		 * Returns an unconnected URLConnection, or null after logging the failure.
		 */
		private URLConnection getConnection(String urlString) {
			URLConnection connection = null;
			
			try {
				URL url = new URL(urlString);
				connection = url.openConnection();
				
			} catch (MalformedURLException e) {
				logError("Incorrect url '" + urlString + "'");
			} catch (IOException e) {
				logError("Can not open url connection for url '" + urlString + "'");
			}
			
			return connection;
		}
		
		private void logError(String error) {
			Log.e("DownloadAction", this.mDesc.mFileName + " : " + error);
		}
		
		/**
		 * Returns false if the file was missing or could not be deleted; callers ignore it.
		 */
		private static boolean deleteFile(String file) {
			return (new File(file)).delete();
		}
		
		/**
		 * False until run has finished with a fresh or reused file.
		 */
		public boolean isDownloadSuccessful() {
			return mDownloadSuccesful;
		}
	}
	
	/**
	 * Fixed-size pool with an unbounded queue, so submissions are rejected only after shutdown.
	 */
	private static class CustomThreadPoolExecutor extends ThreadPoolExecutor {
		
		/**
		 * Tasks submitted but not yet finished, changed only under this executor's monitor.
		 */
		private int mTaskCounter = 0; 
		private final WeakReference<NotificationHandler> mHandler;

		public CustomThreadPoolExecutor(int workers, NotificationHandler handler) {
			super(workers, workers, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			
			mHandler = new WeakReference<NotificationHandler>(handler);
		}
		
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
		}
		
		/**
		 * Runs on the worker thread after each executed task, including one that threw, so each
		 * task decrements the counter once.
		 */
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			decrementCounter();
		}
		
		@Override
        public Future<?> submit(Runnable task) {
			incrementCounter();
			try {
				return super.submit(task);
			} catch (RejectedExecutionException e) {
				decrementCounter();
				throw e;
			}
		}
	 
		
		/**
		 * Example: three quick submits post started once, at 0 to 1, and ended is posted only when
		 * the third task finishes, at 1 to 0.
		 */
		private synchronized void incrementCounter() {
			NotificationHandler handler = mHandler.get();
			if (mTaskCounter == 0) {
				if (handler != null) {
					handler.sendDownloadStarted();
				}
			}
			mTaskCounter++;
		}
		
		private synchronized void decrementCounter() {
			mTaskCounter--;
			NotificationHandler handler = mHandler.get();
			if (mTaskCounter == 0) {
				if (handler != null) {
					handler.sendDownloadEnded();
				}
			}
		}
	}
}
