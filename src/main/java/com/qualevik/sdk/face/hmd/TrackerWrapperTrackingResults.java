package com.qualevik.sdk.face.hmd;

/**
 * What the native tracker answers for one frame.
 */
public class TrackerWrapperTrackingResults {
	public long daonFaceHandle;
	public int trackerStatus;
	public int trackerInstability;
	public float trackerFps;
	public int timestamp;
}
