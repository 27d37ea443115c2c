package com.quanotra.SmartEco.EngineManager.EngineService;

import android.os.AsyncTask;

import com.cm.cmt.hybrid.HybridClient;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;

public class QuareRexFixSyncTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Starting state of the chain; replaced by getNextState after each failed attempt.
     */
    private FixMethodState fixSyncMethod = new RecoverSyncState();
    private static int MAX_TRY_COUNT = 10;
    /**
     * Wait between busy retries; nine waits of 500 ms give up to 4.5 s of waiting per state.
     */
    private static final long BUSY_RETRY_DELAY_MS = 500;

    /**
     * Held weakly so the task does not keep the manager alive; if it has been collected, both
     * notifications are skipped.
     */
    private final WeakReference<EngineManager>  mEngineManager;

    public QuareRexFixSyncTask(EngineManager engineManager)
    {
        super();
        mEngineManager = new WeakReference<EngineManager>(engineManager);
    }

    /**
     * Waits before the client is asked again. Returns false if the thread was interrupted.
     */
    private static boolean waitBeforeRetry()
    {
        try
        {
            Thread.sleep(BUSY_RETRY_DELAY_MS);
            return true;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so a later waitBeforeRetry on the same thread fails at
            // once and each following retry loop breaks after its first busy error.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        final EngineManager engineManager = mEngineManager.get();
        if (engineManager != null)
            engineManager.notifyQuareRexValidationStarted();

        try
        {
            final SingletonObjectRegistry registry = SingletonObjectRegistry.getInstance();
            // A null result is only logged; the fix loop is skipped and completion is still
            // notified.
            final QuareRexResources cmResources = registry.getObjectWait(QuareRexResources.class);

            if (cmResources == null)
                Logger.e(this.getClass().getName(), "Can not attempt to fix the sync state because no QuareRexResources can be found");
            else
            {
                // Attempt to fix the sync state either by recovering or resetting it.
                boolean syncStateFixed = false;
                // Runs at most two fix attempts, recover then reset; after a second failure the
                // state becomes AbortState, whose canAttemptFixSync is false, ending the loop with
                // the sync state unfixed.
                while (!syncStateFixed && fixSyncMethod.canAttemptFixSync())
                {
                    syncStateFixed = fixSyncMethod.attemptToFixSync(cmResources.getHybridClient());
                    if (syncStateFixed)
                        Logger.i(this.getClass().getName(), "Fixed the sync state.");
                    else
                    {
                        fixSyncMethod.logFailure();
                        fixSyncMethod = fixSyncMethod.getNextState();
                    }
                }
            }
        }
        finally
        {
            if (engineManager != null)
                engineManager.notifyQuareRexInitialisationComplete();
        }

        return null;
    }

    /**
     * Each state says whether it may try, makes one attempt with busy retries, logs its own
     * failure and names its successor.
     */
    private interface FixMethodState
    {
        FixMethodState getNextState();
        boolean canAttemptFixSync();
        boolean attemptToFixSync(HybridClient client);
        void logFailure();
    }

    private class RecoverSyncState implements FixMethodState
    {
        @Override
        public FixMethodState getNextState()
        {
            return new ResetSyncState();
        }

        @Override
        public boolean canAttemptFixSync()
        {
            return true;
        }

        @Override
        public boolean attemptToFixSync(HybridClient client)
        {
            boolean fixed = false;
            boolean attempted = false;

            // Only BusyError triggers a retry, after a short wait. With MAX_TRY_COUNT at 10
            // the client is called at most 10 times. A call that returns, even with false, ends
            // the loop.
            int tryCount = MAX_TRY_COUNT;
            // Trace with every call busy: tryCount goes from 10 down to 0, a wait follows each of
            // the first nine failures but not the tenth, because tryCount is then 0, and fixed
            // stays false.
            while(!attempted && tryCount-- > 0)
            {
                try
                {
                    Logger.i(this.getClass().getName(), "Attempting to recover the sync state");
                    // Passing false asks the client to recover the sync state rather than reset
                    // it.
                    fixed = client.fixSyncState(false);
                    attempted = true;
                }
                catch (HybridClient.BusyError e)
                {
                    Logger.w(this.getClass().getName(), "Can not fix the sync state because the hybrid client is busy.");
                    if (tryCount > 0 && !waitBeforeRetry())
                        break;
                }
            }
            return fixed;
        }

        @Override
        public void logFailure()
        {
            Logger.w(this.getClass().getName(), "Could not recover the sync state.");
        }
    }

    private class ResetSyncState implements FixMethodState
    {
        @Override
        public FixMethodState getNextState()
        {
            return new AbortState();
        }

        @Override
        public boolean canAttemptFixSync()
        {
            return true;
        }

        @Override
        public boolean attemptToFixSync(HybridClient client)
        {
            boolean fixed = false;
            boolean attempted = false;

            int tryCount = MAX_TRY_COUNT;
            while(!attempted && tryCount-- > 0)
            {
                try
                {
                    Logger.i(this.getClass().getName(), "Attempting to reset the sync state");
                    // Passing true requests a reset; the retry and wait rules are the same as in
                    // RecoverSyncState.
                    fixed = client.fixSyncState(true);
                    attempted = true;
                }
                catch (HybridClient.BusyError e)
                {
                    Logger.w(this.getClass().getName(), "Can not fix the sync state because the hybrid client is busy.");
                    if (tryCount > 0 && !waitBeforeRetry())
                        break;
                }
            }
            return fixed;
        }

        @Override
        public void logFailure()
        {
            Logger.e(this.getClass().getName(), "Could not reset the sync state.");
        }
    }

    /**
     * Terminal state: it names itself as successor and refuses further attempts, so the loop in
     * doInBackground stops once it is reached.
     */
    private class AbortState implements FixMethodState
    {
        @Override
        public FixMethodState getNextState()
        {
            return this;
        }

        @Override
        public boolean canAttemptFixSync()
        {
            return false;
        }

        @Override
        public boolean attemptToFixSync(HybridClient client)
        {
            Logger.e(this.getClass().getName(), "Can not fix the sync state.  Ran out of options.");
            return false;
        }

        @Override
        public void logFailure()
        {
            Logger.e(this.getClass().getName(), "Unable to recover or reset the sync state.  There's nothing else we can do.");
        }
    }
}
