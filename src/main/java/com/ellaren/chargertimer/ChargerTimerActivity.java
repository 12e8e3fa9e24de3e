/*
 * Times how long the device takes to charge from level_low to level_high percent and reports the
 * charge rate. A self-rescheduling handler calls updateUI every refreshRate seconds; each tick
 * refreshes the stopwatch text, asks for one battery reading and rewrites the status line. The
 * battery receiver drives the run: it starts the StopWatch once the level is in range, calls
 * targetReached at level_high, and ends the run when power is neither AC nor USB. The flags
 * recording, batteryTooHigh, firstRun and messageShown are shared by the receiver, the dialogs and
 * the saved instance state, so a restart resumes a run or re-shows a pending result dialog.
 */
package com.ellaren.chargertimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.TimerTask;

public class ChargerTimerActivity extends Activity {

	public static final String PREFS_NAME = "ChargeTimerPrefs";
	/**
	 * Declared but never acquired here; screen wake is kept by the window flag set in onCreate
	 * instead.
	 */
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * True until the first battery reading is handled; that reading decides whether the level
	 * already sits above level_low.
	 */
	Boolean firstRun = true;
	
	/**
	 * True while the StopWatch is timing a charge from level_low toward level_high.
	 */
	Boolean recording = false;
	Boolean batteryTooHigh = false;
	Boolean chimeOnFinish = true;
	/**
	 * Set when the result dialog is built and cleared by its OK button, so targetReached shows at
	 * most one result dialog at a time.
	 */
	Boolean messageShown = false;
	/**
	 * Formatted result text, kept so the dialog can be rebuilt by onRestoreInstanceState.
	 */
	String completeMsg = "";
	Boolean airplaneToggle = false;
	
	/**
	 * Counts refresh ticks and is carried through saved state.
	 */
	int counter = 0;
	
	/**
	 * Drives the periodic refresh; onDestroy removes its pending message to end the loop.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	//Defaults
	int level_low = 20;
	int level_high = 80;
	/**
	 * Capacity in mAh; multiplied by the percent charged to estimate the mAh received.
	 */
	int batteryCapasity = 1750; 
	/**
	 * Refresh period in seconds, turned into milliseconds in updateUI.
	 */
	int refreshRate = 1;
	
	StopWatch sw = new StopWatch();
	long testStartTime = 0;

	/**
	 * Asks for a battery reading immediately; a run starts only if that reading finds the level in
	 * range.
	 */
	View.OnClickListener mStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			batteryLevel();
		}
	};

	/**
	 * Ends the run now and shows results computed from the configured levels, whatever the level
	 * actually reached.
	 */
	View.OnClickListener mStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			targetReached();
		}
	};

	View.OnClickListener mResetListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
       
        Button prefBtn = (Button) findViewById(R.id.buttonPrefs);
        prefBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent settingsActivity = new Intent(getBaseContext(),
                        Preferences.class);
				startActivity(settingsActivity);
				// startActivity returns before the settings screen is used, so edits made there
				// are picked up by the getPrefs call in onResume on return.
				getPrefs();
			}
		});
        
        Button usageBtn = (Button) findViewById(R.id.buttonAbout);
        usageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			showUsage();
			}
		});
        
        findViewById(R.id.button1).setOnClickListener(mStartListener);
        findViewById(R.id.button2).setOnClickListener(mStopListener);
        
        getPrefs();
        
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
        
        // Starts the refresh loop; each updateUI call schedules the next one through
        // mRedrawHandler.
        updateUI();
        
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, a queued message would keep calling updateUI on the destroyed activity.
		mRedrawHandler.removeMessages(0);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
	}
    
    public void getPrefs(){
    	
     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
 	
 		// Preferences are stored as strings and parsed here; a non-numeric value throws
 		// NumberFormatException out of this method.
 		level_low = Integer.valueOf(prefs.getString("level_low", "20"));
 		level_high = Integer.valueOf(prefs.getString("level_high", "80"));
 		batteryCapasity = Integer.valueOf(prefs.getString("battery_cap", "1750"));
 		chimeOnFinish = prefs.getBoolean("chime_on_finish",false);
 		airplaneToggle = prefs.getBoolean("airplane_Mode",false);
 		refreshRate = Integer.valueOf(prefs.getString("refresh_rate", "1"));
 		
 		// Rewrites the status line so a changed level_low shows at once in the waiting message.
 		setStatusMessage();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	getPrefs();
	}
    
    public void done(){
        // stop is a no-op when the StopWatch is not running, so repeated calls keep the first stop
        // time.
        sw.stop();
    }
    
    public void targetReached(){
        sw.stop();
        // Turns airplane mode off again if startRecording turned it on and the preference is set.
        airplaneOff();
        recording = false;
              //do this to stop double message.
        if(!messageShown){
        	messageShown = true;
        	
        	if (chimeOnFinish){
            	MediaPlayer mPlayer = MediaPlayer.create(getBaseContext(), R.raw.chime);
	            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    		try {
					mPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
				
					e.printStackTrace();
				}
	    		   // Releases the player once the chime finishes, so each completed run does not
	    		   // keep a player alive.
	    		   mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    		   	public void onCompletion(MediaPlayer mp) {
	    		   		mp.release();
	    		   	}
	    		   });
	    		   mPlayer.start();
            }
        	
        	
             // Stats use the configured span, not measured levels. Example: low 20, high 80, 1750
             // mAh, 3,600,000 ms gives 3600 s, 60 percent, 60.00 s per percent, 1050 mAh received
             // and 1050 mA average.
             long elapsedMillis = sw.getElapsedTime();
             
             //Calculate real stats
             double eSeconds = elapsedMillis/1000;
             double batPercent = level_high-level_low;
             double sPerP = (elapsedMillis/1000.0)/batPercent;
             double maRecieved = batteryCapasity*(batPercent/100.0);
             long chargePower = (long) (maRecieved/(eSeconds/3600)); 
             
			NumberFormat nf = NumberFormat.getInstance();
             nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
             
            String elapsedSeconds = nf.format(eSeconds);  
            String secondsPerPercent = nf.format(sPerP);  

            String message = getString(R.string.test_complete_message);      
     					
            // The result resource string takes five arguments in this order: low, high, seconds,
            // seconds per percent, charge rate.
            message = String.format(message, level_low, level_high, elapsedSeconds, secondsPerPercent, chargePower);

            completeMsg = message;
            putMsg();

        }
    }
    
    private void putMsg() {
		new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.test_complete_title))
    	.setMessage(completeMsg)
    	.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
    									// Clearing messageShown lets a later run show its own
    									// result and stops onRestoreInstanceState from re-showing
    									// this one.
    									public void onClick(DialogInterface dialog, int id) {
    										firstRun = false;
    										messageShown = false;
    										done();
    									}
    	}).show();
	}

    private void abortRun_unplugged() {
    
		String message = getString(R.string.abort_unplugged_message);      
		
		
		new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.abort_unplugged_title))
    	.setMessage(message)
    	.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int id) {
    										firstRun = false;
    										done();
    									}
    	}).show();
	}
	/**
	 * Builds an interrupted-run dialog whose OK handler, like the others, stops the StopWatch.
	 */
	private void abortRun_interupted() {
        
		String message = getString(R.string.abort_interupted_message);      
		
		
		new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.abort_interupted_title))
    	.setMessage(message)
    	.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int id) {
    										firstRun = false;
    										done();
    									}
    	}).show();
	}
    /**
     * Shown when the first reading is above level_low; the message names both levels.
     */
    private void showTooHigh() {
    	
		String message = getString(R.string.test_not_ready_message);      
		message = String.format(message, level_low, level_high);
		
		new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.test_not_ready_title))
    	.setMessage(message)
    	.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int id) {
    										firstRun = false;
    										done();
    									}
    	}).show();
	}
    
    private void setStatusMessage(){
    	String message;
    	// batteryTooHigh wins over the recording state, so a blocked run always shows this text.
    	if(batteryTooHigh){
    		message = "Battery too high";
    	}else{
    		
    		if(recording){
    			message = getString(R.string.test_recording);
    			// In landscape or an undefined orientation the recording text's line breaks become
    			// " - " to fit one line.
    			int o = getResources().getConfiguration().orientation;
    		    if(o == Configuration.ORIENTATION_LANDSCAPE || o == Configuration.ORIENTATION_UNDEFINED) {
    		        message = message.replace("\n", " - ");
    		    }
    			
    		}else{
    			message = getString(R.string.test_waiting);
    			message = String.format(message, level_low);
    			
    		}
    		
    	}
    	TextView t = (TextView)findViewById(R.id.textView5);
    	t.setText(message);
    }
    
    
		
    /**
     * Explains the test using the current levels; its OK button changes no state.
     */
    private void showUsage() {
    	
		String message = getString(R.string.test_good_to_go_message);      
		message = String.format(message, level_low, level_high);
		
		new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.test_good_to_go_title))
    	.setMessage(message)
    	.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int id) {
    										 // Do nothing.
    									}	}).show();
	}

	
	private void startRecording() {
		// Airplane mode is switched on only when the preference allows, before timing begins.
		airplaneOn();
		
		recording = true;
		// Clearing firstRun here means later readings skip the too-high check during this run.
		firstRun = false;
		setStatusMessage();
		sw.start();
		
	}

	// Reads the battery state once, updates the display and starts or ends the recording
	private void batteryLevel() {
    	// Registering for the sticky ACTION_BATTERY_CHANGED delivers the current battery state at
    	// once; each call adds a new receiver that handles one intent.
    	BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	try {
	            	// Unregistering first makes the receiver one-shot, so the per-tick
	            	// registrations do not pile up.
	            	context.unregisterReceiver(this);
	                int rawlevel = intent.getIntExtra("level", -1);
	                int scale = intent.getIntExtra("scale", -1);
	                int level = -1;
	            	if (rawlevel >= 0 && scale > 0) {
	            	     // Scales to percent: raw 45 with scale 50 gives 90. Missing or bad extras
	            	     // leave level at -1.
	            	     level = (rawlevel * 100) / scale;
	            	}

	            	int plugged = intent.getIntExtra("plugged", -1);
	            	
	            	TextView t = (TextView)findViewById(R.id.textView4);
	            	// Any plug type other than AC and USB, including 0 for unplugged, aborts a
	            	// recording in progress.
	            	if(plugged==BatteryManager.BATTERY_PLUGGED_AC){
	            		t.setText("Mains Power");
	            	}else if (plugged==BatteryManager.BATTERY_PLUGGED_USB){
	            		t.setText("USB Power");
	            	}else{
	            		// Unplugging outside a run only leaves the power label unchanged.
	            		if(recording){
	            			//unplugged! End the run; the level has reached level_low, so no
	            			//new run can start from it.
	            			recording = false;
	            			batteryTooHigh = true;
	            			airplaneOff();
	            			abortRun_unplugged();
	            		}
	            	
	            	}
	            	
	            	
	        		// Besides an unplugged run, only the first reading sets batteryTooHigh. Starting
	        		// above level_low blocks recording, and only a state restore clears the flag.
	        		if(firstRun == true){
	        			if(level > level_low){
	        				batteryTooHigh = true;
	        				showTooHigh();
	        				
	        			}
	        			
	        			firstRun = false;

	        		}
	        		
	                ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
	                p.setMax(100);
	                // The bar is fixed at 0 to 100, matching the percent computed above.
	                p.setProgress(level);
	                
	                TextView t1 = (TextView)findViewById(R.id.textView3);
	                t1.setText(level + " / " + scale);
	                
		            if (batteryTooHigh==false){
		    			//Levels are valid
		            	if (recording == false && level >= level_low && level < level_high){
	
		        			startRecording();
		        			
		        		}
		        		
		        		// Checked after the start test, so a run started on this reading cannot
		        		// also end on it, because the start test needs a level below level_high.
		        		if(recording == true && level >= level_high){
		        			//Battery reached maximum
		        			recording = false;
		        			targetReached();
		        		}
		            }
            	}catch(Exception e){
            	}

            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }
    
 
    
    /**
     * Short on-screen notice used for the airplane mode switches.
     */
    private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each tick updates the timer text, requests a battery reading, refreshes the status and
	 * queues the next tick refreshRate seconds later.
	 */
	private void updateUI() {
		counter++;
    	updateTimer();
		batteryLevel();
        setStatusMessage();
    	mRedrawHandler.sleep(refreshRate * 1000);
    }
	
	
	// Need handler for callbacks to the UI thread
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	updateUI();
        }
        
        /**
         * Removing message 0 first keeps one pending refresh, so extra calls do not start parallel
         * loops.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };
    
    /**
     * Updates the stopwatch text and requests a battery reading, like one refresh tick.
     */
    class UpdateBatteryTask extends TimerTask {
        public void run() {
        	counter++;
        	TextView t = (TextView)findViewById(R.id.textStopWatch);
        	t.setText(sw.getHMS());
        	
        	batteryLevel();
        }
    }

    private void updateTimer() {
		// Only a running test updates the display, so after stopping it keeps the last value
		// shown.
		if(recording){
			TextView t = (TextView)findViewById(R.id.textStopWatch);
        	t.setText(sw.getHMS());
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
    	
    	TextView t = (TextView)findViewById(R.id.textStopWatch);
    	CharSequence msg = t.getText();
        // Elapsed milliseconds are saved as text and parsed back in onRestoreInstanceState to
        // resume timing.
        outState.putString("startPoint", ""+sw.getElapsedTime());
        outState.putString("timerDisp", (String) msg);
        outState.putString("completeMsg", completeMsg);
        outState.putBoolean("recording", recording);
        
        outState.putBoolean("batteryTooHigh", batteryTooHigh);
        outState.putBoolean("firstRun", firstRun);
        outState.putBoolean("messageShown", messageShown);
        outState.putInt("counter", counter);
        outState.putBoolean("airplaneToggle", airplaneToggle);

    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            batteryTooHigh = savedInstanceState.getBoolean("batteryTooHigh");
            recording = savedInstanceState.getBoolean("recording");
            firstRun = savedInstanceState.getBoolean("firstRun");
            messageShown = savedInstanceState.getBoolean("messageShown");
            counter = savedInstanceState.getInt("counter");
            completeMsg =  savedInstanceState.getString("completeMsg");
            airplaneToggle = savedInstanceState.getBoolean("airplaneToggle");
            // Long.parseLong throws if the saved value is missing or not a number.
            long startPoint = Long.parseLong(savedInstanceState.getString("startPoint"));
            
            TextView t = (TextView)findViewById(R.id.textStopWatch);
            t.setText(savedInstanceState.getString("timerDisp"));
            
            if (recording){
            	// startFrom backdates the start time by the saved elapsed time, so the count
            	// continues across the restart.
            	sw.startFrom(startPoint);
            	updateTimer();
            }else{
            	//check if record dialog has popped up
            	if(messageShown){
            		putMsg();
            	}
            	
            }
    }
    
    /**
     * Writes the system airplane mode setting only when the airplaneToggle preference is on;
     * airplaneOff mirrors it with 0.
     */
    public void airplaneOn(){
    	if (airplaneToggle){
        	toast("AP ON");
        	Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        	
    	}
    }
    public void airplaneOff(){
    	if (airplaneToggle){
		toast("AP OFF");
    	Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
    	}
	}
  
}
