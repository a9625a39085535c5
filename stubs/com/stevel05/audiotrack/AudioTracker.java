/*
 * Stand-in for the B4A AudioTrack library's AudioTracker: a thin wrapper over
 * android.media.AudioTrack with the members main and cdda call.
 */
package com.stevel05.audiotrack;

import android.media.AudioTrack;

import anywheresoftware.b4a.BA;

public class AudioTracker {
    /** True while the wrapped track is set up and usable (not after Release). */
    public boolean IsInitialized;
    private AudioTrack track;

    public static int GetMinBuffersize(int sampleRate, int channelConfig, int audioFormat) {
        return AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    }

    @SuppressWarnings("deprecation")
    public void Initialize(BA ba, int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
        track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
        IsInitialized = track.getState() == AudioTrack.STATE_INITIALIZED;
    }

    /** The track's state (AudioTrack.STATE_*); throws if Initialize was never called. */
    public int GetState() {
        return track().getState();
    }

    public void Play() { track().play(); }

    public void Stop() { track().stop(); }

    public void Release() {
        track().release();
        IsInitialized = false;
    }

    /** Writes length bytes of 16-bit PCM from data[offset]; the bytes written or an AudioTrack error code. */
    public int WriteByte(byte[] data, int offset, int length) {
        return track().write(data, offset, length);
    }

    private AudioTrack track() {
        if (track == null)
            throw new RuntimeException("AudioTracker should first be initialized.");
        return track;
    }
}
