/*
 * Shows a full-screen progress dialog with a bar for a position out of a total, and a cancel
 * button. Callers push progress through updateProgress(int, int). The bar's maximum is only
 * re-applied when the total changes or when the layout did not exist yet. A tap on the cancel
 * button comes back through the click-manager interface into onClick, which sets the cancelled
 * flag and then cancels the dialog. Callers can store an outcome with setResult and poll
 * isCancelled afterwards.
 */
package com.melvera.ORV.Search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;

public class TransparentProgressDialog extends Dialog
	implements BaseUserInteractionManager.ORVActivityOnClick {
    /**
     * Outcome a caller records with setResult; a new dialog starts at eSuccess.
     */
    public enum TResult {
	eSuccess,
	eFault,
	eCancelled
    }
    
    private static final int ID_CANCEL_MAP_CACHE_DOWNLOAD = 1;
    
    private Thread mGuard = null;
    
    private int mPosition;
    private int mTotal;
    private boolean mIsCancelled = false;
    private TResult mResult = TResult.eSuccess;
    /**
     * True once the bar's maximum equals mTotal; it is cleared whenever a different total arrives,
     * so the next update sets the maximum again.
     */
    private boolean mIsTotalSet = false;
    
    public TransparentProgressDialog(Context context, int nPosition, int nTotal) {
	super (context, R.style.TransparentProgress);
	mPosition = nPosition;
	mTotal = nTotal;
    }
    
    public TResult getResult() {
    	return mResult;
    }
    
    public void setResult(TResult result) {
    	mResult = result;
    }

    public static AlertDialog createAlertBox(int nTextID, Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(nTextID);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {   
	    public void onClick(DialogInterface dlg, int sumthin) {
	    	dlg.dismiss();
			 } 
		});
		return builder.create();
    }


    @Override
    protected void onCreate(Bundle savedInstance) {   
        super.onCreate(savedInstance);
        setContentView(R.layout.progressbarex);
        // -1 for both width and height is MATCH_PARENT, so the dialog window fills the screen.
        getWindow().setLayout(-1, -1);
        // Constructor values are applied only for a positive total and non-negative position; for
        // example, (0, 0) leaves the bar at its layout defaults.
        if (mTotal > 0 && mPosition >= 0) {
        	updateProgress();
        }
        View v = findViewById(R.id.btnCancelMapCacheDownload);
        if (v != null) {
        	v.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_CANCEL_MAP_CACHE_DOWNLOAD, this));
        }
    }
    
    public void updateProgress(int nPosition, int nTotal) {
        if (mTotal != nTotal) {
        	mTotal = nTotal;
        	mIsTotalSet = false;
        }
        mPosition = nPosition;
        updateProgress();
    }
    
    /**
     * Before onCreate sets the content view, findViewById gives null, so mIsTotalSet stays false
     * and the maximum is retried on the next update.
     */
    private void updateProgress() {
        
        if (!mIsTotalSet) {
            ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
            if (bar != null) {
        	bar.setMax(mTotal);
        	mIsTotalSet = true;
            }
        }
        
        setProgress();
    }
    
    private void setProgress() {
        ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
        if (bar != null) {
            bar.setProgress(mPosition);
        }
    }

    @Override
    public void onClick(int idButton, int idDialogBar) {
        switch(idButton) {
        // The flag is set before cancel() so that code reacting to the cancellation already sees
        // isCancelled() return true.
        case ID_CANCEL_MAP_CACHE_DOWNLOAD:
            mIsCancelled = true;
            cancel();
            break;
        default:
        	break;
        }
    }

	public boolean isCancelled() {
		return mIsCancelled;
	}
	


}
