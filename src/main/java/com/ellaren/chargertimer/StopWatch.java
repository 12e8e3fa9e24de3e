/*
 * Measures wall-clock time with System.currentTimeMillis. While running, elapsed time is taken
 * against the current clock; after stop, against the frozen stop time.
 */
package com.ellaren.chargertimer;

public class StopWatch {

	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}

	/**
	 * Backdates startTime so elapsed time begins at startPoint milliseconds.
	 */
	public void startFrom(long startPoint) {
		this.startTime = (System.currentTimeMillis()-startPoint);
		this.running = true;
		
	}

	public void stop() {
		if (this.running) {
			this.stopTime = System.currentTimeMillis();
			this.running = false;
		}
	}

	// elapsed time in milliseconds

	public long getElapsedTime() {
		long elapsed;
		if (running) {
			elapsed = (System.currentTimeMillis() - startTime);
		} else {
			// Before any start both times are 0, so elapsed is 0.
			elapsed = (stopTime - startTime);
			
		}
		return elapsed; 
	}

	public long getElapsedTimeSecs() {
		long elapsed;
		if (running) {
			elapsed = ((System.currentTimeMillis() - startTime)/1000);
		} else {
			elapsed = ((stopTime - startTime)/1000);
			
		}
		return elapsed;
	}
	
	/**
	 * Formats whole seconds as h:mm:ss, with hours unpadded: 3725 s gives 1:02:05.
	 */
	public String getHMS(){
		long e = getElapsedTimeSecs();
		String out = ""; 
		int s = (int)(e % 60);
		int m = (int)((e/60) % 60);
		int h = (int)(e/3600);
		
		out +=h+":";
		if(m<10) out += "0";
		out += m+":";
		if(s<10) out += "0";
		out += s;
		
		return out;

	}
	
	public Boolean isRunning(){
		return running;
	}


}
