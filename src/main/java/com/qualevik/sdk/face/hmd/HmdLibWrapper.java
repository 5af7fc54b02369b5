/*
 * Wraps one native head-movement scoring instance held as an opaque handle, where 0 means none.
 * initialise checks that all eight model files exist before creating it, processFrame turns the
 * native float array into an HmdLibResult, and destroy frees the handle so initialise can build a
 * new one.
 */
package com.qualevik.sdk.face.hmd;

import android.util.Log;

import java.io.File;

public class HmdLibWrapper {
	
	/**
	 * These defaults stand when scoring cannot run: with no native instance or no array returned,
	 * the result has motion type None, confidence 0 and face index -1.
	 */
	public class HmdLibResult {
		int stateCode 			= 0;
		int faceIndex 			= -1;
		int motionType 			= HmdDefinitions.MotionTypeNone;
		float motionConfidence 	= 0;
		float auxScore 			= 0;
	}
	
	private long nativeHandle = 0;
	
	public boolean initialise(String modelFileName1, String modelFileName1_pre, 
							  String modelFileName2, String modelFileName2_pre,
							  String modelFileName3, String modelFileName3_pre,
							  String modelFileName4, String modelFileName4_pre,
							  float antiSpoofingWeight,
							  int useDistanceCutoff, int filterTimeLimitNods, int filterTimeLimitShakes) {
		// Once a handle exists this returns true without rebuilding, so new settings only apply
		// after destroy.
		if (nativeHandle == 0) {
			File file = new File(modelFileName1);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName1_pre);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName2);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName2_pre);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName3);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName3_pre);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName4);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			file = new File(modelFileName4_pre);
			if (!file.exists()) {
				Log.e("HmdWrapper_Java","initialise HMD model file missing");
				return false;
			}
			
			// A handle of 0 from createNative is reported as failure by the return below.
			nativeHandle = createNative(modelFileName1, modelFileName1_pre, 
										modelFileName2, modelFileName2_pre, 
										modelFileName3, modelFileName3_pre,
										modelFileName4, modelFileName4_pre, 
										antiSpoofingWeight, 
										useDistanceCutoff, filterTimeLimitNods, filterTimeLimitShakes);
		}
		
		return nativeHandle != 0;
	}
	
	public void destroy() {
		if (nativeHandle != 0) {
			destroyNative(nativeHandle);
			nativeHandle = 0;
		}
	}
	
	public HmdLibResult processFrame(long faceHandleinTracker, int width, int height) {
		HmdLibResult result = new HmdLibResult();
		
		if (this.nativeHandle != 0) {
			// Array layout is state code, face index, motion type, confidence and an auxiliary
			// score, in that order; the state code and motion type both go through mapCode.
			float resultsArray[] = this.processImageNative(this.nativeHandle, faceHandleinTracker, width, height);

			if (resultsArray != null) {
				result.stateCode = mapCode((int)resultsArray[0]);
				result.faceIndex = (int) resultsArray[1];
				result.motionType = mapCode((int) resultsArray[2]);
				result.motionConfidence = resultsArray[3];
				result.auxScore = resultsArray[4];
			}
		}
		
		return result;
	}

	public void reset() {
		if (this.nativeHandle != 0) {
			this.resetNative(this.nativeHandle);
		}	
	}
	
	// code mapping
	
	
	private int mapCode(int hvnResult) {
		// Codes outside 1 to 4 stay MotionTypeNA.
		int hmdCode = HmdDefinitions.MotionTypeNA;
		
		// Native codes 1 to 4 map to the same numbers, e.g. 3 gives MotionTypeNod (3).
		switch (hvnResult) {
			case 1:
			hmdCode = HmdDefinitions.MotionTypeNone;
			break;
			
			case 2:
			hmdCode = HmdDefinitions.MotionTypeShake;
			break;
			
			case 3:
			hmdCode = HmdDefinitions.MotionTypeNod;
			break;
			
			case 4:
			hmdCode = HmdDefinitions.MotionTypeOther;
			break;
		}
				
		return hmdCode;
	}
	
	// native 
	
	private native long createNative(String modelFileName1, String modelFileName1_pre, 
									 String modelFileName2, String modelFileName2_pre,
									 String modelFileName3, String modelFileName3_pre,
									 String modelFileName4, String modelFileName4_pre,
									 float antiSpoofingWeight, 
									 int useDistanceCutoff, int filterTimeLimitNods, int filterTimeLimitShakes);
	private native void destroyNative(long handle);
	private native float[] processImageNative(long handle, long faceHandleInTracker, int original_width, int original_height);
	private native void resetNative(long handle);
	
	static {
		// Loads the JNI library when the class is first used, before any native method can be
		// called.
		System.loadLibrary("DaonHmd-jni");
	}
}
