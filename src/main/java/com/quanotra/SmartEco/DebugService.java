package com.quanotra.SmartEco;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The service which runs a background thread to collect logcat
 */
public final class DebugService extends Service implements Runnable
{
    public static final String INTENT_PARAMETER_DIRECTORY = "DebugService.directory";
    public static final String INTENT_PARAMETER_FILENAME = "DebugService.filename";
    
    private static final String LOG_TAG = DebugService.class.getSimpleName();

    // To monitor what's going on on the ANRs
    private static final String ANR_TRACES_DIR = "/data/anr";
    private static final String ANR_TRACES_FILE_NAME = "traces.txt";
    /**
     * Gives "/data/anr/traces.txt". The observer matches only the bare file name.
     */
    private static final String ANR_TRACES_FILE_PATH = ANR_TRACES_DIR + "/" + ANR_TRACES_FILE_NAME;
    
    /**
     * The last position the file was read while appending ANR traces.
     * We only report the newly appended data at runtime.
     */
    private static long mANRLastReadPosition = 0;
    
    /**
     * CLOSE_WRITE fires after a writer closes the file, so the whole trace is on disk before it is
     * copied.
     */
    private final FileObserver mANRObserver = new FileObserver(ANR_TRACES_DIR,
            FileObserver.CLOSE_WRITE)
    {
        @Override
        public void onEvent(int event, String path)
        {
            if (path != null && path.equals(ANR_TRACES_FILE_NAME))
            {
                // This only sets a flag. The copying happens on the logcat thread, so the log file
                // has a single writer.
                mANRTracesModified.set(true);
            }
        }
    };
    
    /**
     * Set to true by the ANR observer when /data/anr/traces.txt changes.
     * Used by the thread which runs logcat so it can append the new data. 
     */
    private AtomicBoolean mANRTracesModified = new AtomicBoolean(false);
    
    //------------------ Start Android service interface ------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(LOG_TAG, "Debug Service Created.");
    }
    
    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "Debug Service Destroyed.");
        stopThread();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        
        // intent can be null if the service is restarted after being killed.
        if (intent == null)
        {
            // With a null intent there is no path to log to, so no thread is started.
            return Service.START_STICKY_COMPATIBILITY;
        }
        
        Log.d(LOG_TAG, "Debug Service Started.");
        
        // With no directory extra, the directory is blank and the path starts at "/".
        String directory = "";
        if (intent.hasExtra(INTENT_PARAMETER_DIRECTORY))
        {
            directory = intent.getExtras().getString(INTENT_PARAMETER_DIRECTORY);
        }
        
        String filename = "debug.txt";
        if (intent.hasExtra(INTENT_PARAMETER_FILENAME))
        {
            filename = intent.getExtras().getString(INTENT_PARAMETER_FILENAME);
        }
        
        // A filename without exactly one dot gives null, and then no thread is started.
        mLogPath = getLogFilePath(directory, filename);
        if (mLogPath != null)
        {
            startThread();
        }
        
        // Redelivery is not requested, so a restart arrives with a null intent and is handled
        // above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null; // We don't provide binding, so return null
    }
    
    //------------------ End Android service interface ------------------------
    
    private Thread mThread;
    private AtomicBoolean mExit = new AtomicBoolean(false);
    private String mLogPath;
    
    public synchronized void startThread()
    {
        // A second start while the thread exists does nothing.
        if (mThread == null)
        {
            // Running Thread as daemon will help break circular dependency in Java
            // of: program does not exit because there are non-daemon threads running.
            mThread = new Thread(this, "DebugService");
            mThread.setDaemon(true);
            mThread.start();
            
            // Watch /data/anr for writes to traces.txt to catch ANRs
            mANRObserver.startWatching(); 
        }
    }
    public synchronized void stopThread()
    {
        if (mThread != null)
        {
            // The interrupt wakes a thread sleeping at end of output. The InterruptedException
            // lands in run()'s catch, and the finally block then releases everything.
            mExit.set(true);
            mThread.interrupt();

            mANRObserver.stopWatching();
        }
    }
 
    /**
     * @param directory The directory part of the debug output file path.
     *                  Cannot be null, but can be blank.
     * @param filename The filename part of the debug output file path.
     *                 Must have something preceding and something following a dot.
     *                  Cannot be null.
     * @return A complete path to the output file, or null on error.
     */
    private static String getLogFilePath(String directory, String filename)
    {
        String path = null;
        
        // Example: "debug.txt" splits into "debug" and "txt". "a.b.txt" gives three parts and so
        // no path.
        String[] filenameBits = filename.split("\\.");
        if (filenameBits.length == 2)
        {  
            // The names are quoted literals in the pattern, so with directory "/sdcard" the path
            // becomes "/sdcard/debug-yyyy-MM-dd_HH-mm-ss.txt" with the current time filled in.
            SimpleDateFormat df = new SimpleDateFormat("'/" + filenameBits[0] + "-'yyyy-MM-dd_HH-mm-ss'." + filenameBits[1] + "'");
            path = directory + df.format(new Date());
        }
        
        return path;
    }
    
    @Override
    public void run()
    {
        Process logProcess = null;
        OutputStream outStream = null;
        BufferedReader reader = null;
        
        try
        {
            Log.d(LOG_TAG, "Debug thread started saving logs to: " + mLogPath);

            final File f = new File(mLogPath);
            outStream = new FileOutputStream(f);

            final String[] command =
            {
                    "/system/bin/logcat",
                    "-v",
                    "threadtime",
            };

            logProcess = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(logProcess
                    .getInputStream()), 8192);

            // The exit flag is checked only between lines or after a sleep, so stopping waits for
            // the current read or sleep.
            while (!mExit.get())
            {
                final String buf = reader.readLine();

                if (buf != null)
                {
                    // readLine strips line endings, so a single "\n" is written back after each
                    // line.
                    outStream.write(buf.getBytes());
                    outStream.write("\n".getBytes());
                    
                    // If the modified flag is set then append the newly written part of
                    // /data/anr/traces.txt, surrounded by a header and a footer.
                    
                    if (mANRTracesModified.getAndSet(false))
                    {
                        try
                        {
                        BufferedInputStream traceReader = new BufferedInputStream(new FileInputStream(ANR_TRACES_FILE_PATH));
                        try
                        {
                            // Skipping the bytes already copied means only the newly appended part
                            // of the traces file is written.
                            traceReader.skip(mANRLastReadPosition);
                            String header = "ANRTraces: Contents of " + ANR_TRACES_FILE_PATH + " changed:\n";
                            outStream.write(header.getBytes());
                            
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = traceReader.read(buffer)) != -1)
                            {
                                outStream.write(buffer, 0, len);
                                // The offset advances only by bytes actually written, so a failed
                                // copy is retried from the same point next time.
                                mANRLastReadPosition += len;
                            }

                            Log.d(LOG_TAG, "ANRTraces: file Modified, appended to debug txt");
                            String footer = "ANRTraces: EOF of " + ANR_TRACES_FILE_PATH + "\n";
                            outStream.write(footer.getBytes());
                        }
                        finally
                        {
                            traceReader.close();
                        }
                        }
                        catch (IOException e)
                        {
                            Log.w(LOG_TAG, "ANRTraces: could not read " + ANR_TRACES_FILE_PATH, e);
                        }
                    }
                }
                else
                {
                    // A null line means logcat's output has ended. The loop polls once a second
                    // until told to exit.
                    Thread.sleep(1000);
                }
            }

            Log.d(LOG_TAG, "Exiting debug thread");
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "Debug service thread finished with error.", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    // Ignore it
                }
            }

            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ioe)
                {
                    // Ignore it
                }
            }
            
            if (logProcess != null)
            {
                // The streams are closed before the logcat process is destroyed.
                logProcess.destroy();
            }

            if (mANRObserver != null)
            {
                // The observer is stopped here as well, so it also stops when the thread ends
                // through an error.
                mANRObserver.stopWatching();
            }

        }
    }
}
