/*
 * Plays one video URL in a VideoView and drives custom controls kept in the hosting activity's
 * bottom bar: play and pause buttons, a seek bar measured in milliseconds, and elapsed and
 * remaining time labels. onCreateView wires everything and starts playback. A Handler runnable
 * then polls every 250 ms to show buffering as secondary progress, advance the seek bar and
 * refresh the labels. The duration is learned in onPrepared, completion pins the seek bar to the
 * end, and start rewinds from there. The URL must be set and the bars added before the view is
 * created.
 */
package com.melvera.ORV.Photo;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

public class HeroVideoPlayerFragment extends Fragment{
    View mParentView = null;
    private MediaController mcontroller;
    private VideoView mvideoView;
    String m_strUrl = null;
    private Handler m_handler = null;
    BaseORVActivity m_Activity = null;
    ControlBar m_controlBar = null;
    SeekBar m_seekBar = null;
    /**
     * Zero until onPrepared calls getDuration, the only place it is assigned after construction.
     */
    int m_nDuration = 0;
    Runnable m_runnable = null;
    /**
     * Position shown on the seek bar; the poller only moves it forward, while user seeks and
     * completion set it directly.
     */
    int m_nLastPosition = 0;
    
    public HeroVideoPlayerFragment() {
    	
    }
    
    public void setUrl(String strUrl) {
        m_strUrl = strUrl;
    }
    
    /**
     * Stops the progress poller. m_handler is created in onCreateView.
     */
    @Override
    public void onStop() {
    	m_handler.removeCallbacks(m_runnable);
    	super.onStop();
    }
    
    @Override
    public void onPause() {
    	// The poller stops here, and onResume starts a new one.
    	m_handler.removeCallbacks(m_runnable);
    	super.onPause();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// m_handler is null until onCreateView creates it; on the first resume, the poller started
		// there is replaced rather than doubled, because startRunnable removes the old one first.
		if(m_handler != null)
			startRunnable();
	}
	
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        try {
        	m_Activity = (BaseORVActivity)getActivity() ;
        	m_controlBar = m_Activity.getBarManager().getBottomBar();
	    	mParentView = inflater.inflate(R.layout.hero_video_player_fragment, container, false);
	        m_seekBar = (SeekBar) m_controlBar.findViewById(R.id.mediacontroller_progress);
	      
	    	// Temporary scale of 100 until onPrepared sets the duration; it matches the poller's
	    	// raw-percent branch used while m_nDuration is 0.
	    	m_seekBar.setMax(100);

	        mvideoView = (VideoView)mParentView.findViewById(R.id.videoView);
	        // Hidden controller; the control bar provides the playback controls
	        mcontroller = new MediaController(m_Activity);
	        mcontroller.setVisibility(View.GONE);

	       Uri uri = Uri.parse(m_strUrl);
	         mvideoView.setMediaController(mcontroller);
	         
	         mvideoView.setVideoURI(uri);
	         mvideoView.requestFocus();
	         mvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(final MediaPlayer mp) {
						// Stops the poller, shows the play button, and pins the bar and
						// m_nLastPosition to the duration so start() sees the end and rewinds.
						m_handler.removeCallbacks(m_runnable);
						isPlaying();	
						m_seekBar.setProgress(m_nDuration);
						m_nLastPosition = m_nDuration;
						m_seekBar.setSecondaryProgress(m_nDuration);
					}
				});
	         
	         // Size the seek bar to the video and hide the placeholder once ready
	         mvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                public void onPrepared(MediaPlayer mp) {
	      
	                    // The max becomes the duration in ms, e.g. 90000 for a 90 s clip, so
	                    // progress values are playback positions; getDuration also stores
	                    // m_nDuration.
	                    m_seekBar.setMax(getDuration());
	                	mParentView.findViewById(R.id.placeholder).setVisibility(View.GONE);
	                }
	          });

	        
	    	// Created on the UI thread, so posted runnables run there and may touch views.
	    	m_handler = new Handler();

	         mvideoView.setOnTouchListener(new View.OnTouchListener() {

	     		@Override
	     		public boolean onTouch(View v, MotionEvent event) {
	     			int nVisible = m_controlBar.getVisibility();
	    			nVisible = (nVisible == View.VISIBLE) ? View.GONE : View.VISIBLE; 
	    			m_controlBar.setVisibility(nVisible);
	    			
	     			ControlBar barTop = m_Activity.getBarManager().getTopBar(); 
	    			if(barTop != null)
	    				barTop.setVisibility(nVisible);
	    			
	     			return false;
	     		}
	     	});
	        
	        ImageButton btnPause = (ImageButton) m_controlBar.findViewById(R.id.pause);
	        ImageButton btnPlay = (ImageButton) m_controlBar.findViewById(R.id.play);
	        
	     

	        // Either button may be missing from the bar layout, hence the null checks.
	        if(btnPause != null)
	        	btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					pause();
				}
				
			});
	        
	        if(btnPlay != null)
	        btnPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					start();
				}
			});


	    	if(m_seekBar != null)
	    		
	    	m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	    		int progressChanged = 0;
	    		
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// The poller's setProgress calls also land here with fromUser false; only a
					// drag seeks, so polling never triggers seeks.
					if(fromUser)
					{
						progressChanged = progress;
						seekTo(progressChanged);
						// Resetting the mark lets the poller follow a backward drag: after
						// dragging from 40000 to 10000, the bar resumes advancing once playback
						// passes 10000.
						m_nLastPosition = progressChanged;
						setTime();
					}
				}
			});
	    	
	    	startRunnable();
	    	mvideoView.start();
        }
       catch(Exception e)
        {
       	e.getMessage();
        }	
    	
        return mParentView;
    }
    
    
    /**
     * After completion, m_nLastPosition equals m_nDuration (e.g. both 90000), so playback restarts
     * from 0; otherwise the VideoView continues from its current position.
     */
    public void start() {
    	startRunnable();
        if(m_nLastPosition == m_nDuration)
        {
        	seekTo(0);
        	m_nLastPosition = 0;
        	m_seekBar.setProgress(0);
        }
    	mvideoView.start();
    	isPlaying();
    }

    private void startRunnable() {
    	// Removing the old runnable first keeps a single poller chain; without it, each call would
    	// add another 250 ms loop.
    	if(m_runnable != null)
    		m_handler.removeCallbacks(m_runnable);

	    m_runnable = new Runnable() {
	    	@Override  
	        public void run() {
	    	 	
	    		// Once the duration is known, the buffer percent is converted to ms on the seek
	    		// bar's scale: 40% of 90000 is 36000.
	    		int nPercent = mvideoView.getBufferPercentage();

	    		
	    		
	    		if(m_nDuration == 0)
	    			m_seekBar.setSecondaryProgress(nPercent);
	    		else
	    			m_seekBar.setSecondaryProgress((int)((nPercent/100.0)*m_nDuration));
	    		
	    		// Progress only moves forward while playing; a position below m_nLastPosition
	    		// leaves the bar where it is.
	    		if(mvideoView.isPlaying())
	            	if(m_nLastPosition < getCurrentPosition())
	            	{
	            		m_nLastPosition = getCurrentPosition();
	            		m_seekBar.setProgress(m_nLastPosition);	
	            	}

	    		// The poller reposts itself. It stops only through removeCallbacks in onPause,
	    		// onStop, on completion or when startRunnable replaces it.
	    		m_handler.postDelayed(this, 250);
	    		setTime();
	        }  
	    };
	
	    m_handler.post(m_runnable);
    }
    

    private void setTime(){
    	// Elapsed and remaining times come from the seek bar's progress, e.g. 65000 of 90000 ms
    	// gives 01:05 and 00:25.
    	String strTimeCurrent = getTime(m_seekBar.getProgress());
    	String strTime = getTime(m_nDuration-m_seekBar.getProgress());

    	TextView txtTimeCurrent = (TextView)m_controlBar.findViewById(R.id.time_current);
   	  	TextView txtTime = (TextView)m_controlBar.findViewById(R.id.time);

   	  	txtTimeCurrent.setText(strTimeCurrent);
     	txtTime.setText(strTime);
    }
	  
	/**
	 * Integer division drops leftover ms, and the hours field appears only when nonzero; 3725000
	 * ms gives 3725 s, 1 h, (3725 - 3600) / 60 = 2 min and 5 s, so 01:02:05.
	 */
	private String getTime(int nMilliSeconds){
		String strHours = "";
		String strMinutes = "";
		String strSeconds = "";
		
		 int nSeconds     = nMilliSeconds / 1000;
		 int nHours       = nSeconds / 3600;
		 
		 
		 
		 strHours = nHours > 0 ? String.format("%02d:", nHours) : "";
		 
		 int nMinutes = (nSeconds - (nHours * 3600)) / 60;
		 
		 strMinutes = String.format("%02d:", nMinutes);
		 
		 nSeconds = nSeconds - (nHours * 3600) - (nMinutes * 60);
		 
		 strSeconds = String.format("%02d", nSeconds);
		 

		 return strHours+strMinutes+strSeconds;
		 
	 }
	
    public void pause() {
    	 // Only playback stops; the poller keeps running and still updates buffered progress and
    	 // the labels.
    	 mvideoView.pause();

    	 isPlaying();
    }
    
  

    public int getDuration() {
    
    	m_nDuration = mvideoView.getDuration();
    	return m_nDuration;
    }

    public int getCurrentPosition() {
    	    	return mvideoView.getCurrentPosition();
    }

    public void seekTo(int nPosition) {
    	    	mvideoView.seekTo(nPosition);
    }

    public boolean isPlaying() {
    	// Besides reporting the state, it shows exactly one of play and pause to match it, which
    	// is why callers invoke it after each state change.
    	boolean bPlaying =mvideoView.isPlaying();   
    	BaseORVActivity activity =(BaseORVActivity)getActivity();
    	ControlBar controlBar = activity.getBarManager().getBottomBar();

    	ImageButton btnPause = (ImageButton) controlBar.findViewById(R.id.pause);
        ImageButton btnPlay = (ImageButton) controlBar.findViewById(R.id.play);

    	if(bPlaying) {
		 	btnPlay.setVisibility(View.GONE);
		 	btnPause.setVisibility(View.VISIBLE);
    	}
    	else { 
		 	btnPlay.setVisibility(View.VISIBLE);
		 	btnPause.setVisibility(View.GONE);
    	}
    	
    	
    	return bPlaying;
    }

    /**
     * Constant 0; the poller reads the buffer level from mvideoView directly.
     */
    public int getBufferPercentage() {
    	    	
    	return 0;
    }

    public boolean canPause() {
    	    	return true;
    }

    /**
     * Check weather backward function of player works
     * 
     * @return boolean - true if the player can seek backward, false otherwise
     */
    public boolean canSeekBackward() {
        return true;
    }

    /**
     * Check weather forward func of player works
     * 
     * @return boolean - true if the player can seek forward, false otherwise
     */
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Get current audio session ID.
     * 
     * @return int - current audio session Id
     */
    public int getAudioSessionId() {
        return mvideoView.getAudioSessionId();
    }

}
