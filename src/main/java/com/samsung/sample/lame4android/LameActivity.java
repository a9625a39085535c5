package com.samsung.sample.lame4android;

import anywheresoftware.b4a.BA;

@BA.ShortName("LameLib")
@BA.Version(1.0f)
public class LameActivity {

	    public final static int NUM_CHANNELS = 1;
	    public final static int SAMPLE_RATE = 16000;
	    public final static int QUALITY = 2;
	    public final static int MODE = 1;
	    public final static int BITRATE = 128;

	    static { System.loadLibrary("mp3lame"); }
	    
	    /**
	     * Native entry points in the mp3lame library loaded above. starter calls initEncoder, then
	     * encodeFile2, then destroyEncoder for each file, with its own channel count, sample rate and
	     * bitrate rather than these constants.
	     */
	    public native void     initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);
	    public native int      encodeFile(String source, String target);
	    public native int      encodeFile2(String source, String target);
		public native void     destroyEncoder();

	}
