/*
 * Runs head-movement liveness detection over camera frames in two stages on separate threads.
 * processImage puts each frame in a small queue. A FrameTracker thread passes it to the native
 * face tracker. onFinishedTrackingFrame then posts the tracked face handle to a handler thread,
 * where the motion library scores it and reports status and results to the listener as Bundles
 * keyed by HmdDefinitions. Calls run in the order initialise, start, processImage per frame, then
 * stop or destroy; setConfig may come first, since its values are read when the library is built,
 * and three of them force a rebuild under the object's lock that also guards scoring.
 */
package com.qualevik.sdk.face.hmd;

import static com.qualevik.sdk.face.hmd.HmdDefinitions.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HeadMovementDetection {
	private Context context;
	private HmdLivenessListener listener;

	private TrackerWrapper trackerWrapper = null;
	private HmdLibWrapper hmdLib = null;

	HandlerThread handlerThread = null;
	Handler handler = null;

	FrameTracker tracker = null;
	/**
	 * Holds frames waiting for the tracking thread; processImage clears it before each offer, so
	 * at most the newest frame waits and older ones are dropped.
	 */
	LinkedBlockingQueue<QueuedFrame> frameQueue;

	// configuration settings
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int processWidth = 0;
	private int processHeight = 0;
	/**
	 * These three values reach the native library only when initialiseLib builds it, so a change
	 * to any of them takes effect through a rebuild.
	 */
	private int distanceCutoff = -1;
	private int nodTimeLimit = 800;
	private int shakeTimeLimit = 800;
	/**
	 * Minimum motion confidence for a live result, compared with >=; changing it needs no rebuild
	 * and applies from the next scored frame.
	 */
	private float threshold = 0.6f;

	private boolean returnImage = false;
	private boolean groupCallbacks = true;

	/**
	 * Rebuilds only if the setting changed one of the three build parameters; initialiseLib does
	 * nothing before initialise has created the library.
	 */
	public synchronized void setConfig(String key, Number value) {
		boolean reInit = applySetting(key, value);

		if (reInit) {
			Log.i("HeadMovementDetection", "setConfig single - restart lib with new settings");
			initialiseLib();
		}
	}

	/**
	 * Every value in the bundle must be a Number, since each is cast, and unknown keys are
	 * ignored; at most one rebuild happens per call, however many build parameters change.
	 */
	public synchronized void setConfig(Bundle config) {
		boolean reInit = false;

		for (String key : config.keySet()) {
			// every setting is applied, even once a restart is already needed
			reInit = applySetting(key, (Number) config.get(key)) || reInit;
		}

		if (reInit && hmdLib != null) {
			Log.i("HeadMovementDetection", "setConfig - restart lib with new config");
			initialiseLib();
		}
	}

	/**
	 * Returns true only when the distance cutoff or a nod or shake time limit takes a new value,
	 * e.g. nods set to 800 (the default) gives false and 1000 gives true. Threshold, image return
	 * and grouping are stored without a rebuild, and for the two flags only the value 1 means
	 * true.
	 */
	private boolean applySetting(String key, Number value) {
		boolean reInit = false;

		if (S_HMD_DISTANCE_CUTOFF.equals(key)) {
			int v = value.intValue();
			if (distanceCutoff != v) {
				distanceCutoff = v;
				reInit = true;
			}
		} else if (S_HMD_FILTER_TL_NODS.equals(key)) {
			int v = value.intValue();
			if (nodTimeLimit != v) {
				nodTimeLimit = v;
				reInit = true;
			}
		} else if (S_HMD_FILTER_TL_SHAKES.equals(key)) {
			int v = value.intValue();
			if (shakeTimeLimit != v) {
				shakeTimeLimit = v;
				reInit = true;
			}
		} else if (S_HMD_THRESHOLD.equals(key)) {
			threshold = value.floatValue();
		} else if (S_HMD_RETURN_IMAGE.equals(key)) {
			int img = value.intValue();

			if (img == 1) {
				returnImage = true;
			} else {
				returnImage = false;
			}
		} else if (S_HMD_GROUP_CALLBACKS.equals(key)) {
			int gp = value.intValue();

			if (gp == 1) {
				groupCallbacks = true;
			} else {
				groupCallbacks = false;
			}
		}

		return reInit;
	}

	/**
	 * Deploys model and tracker data from assets into app storage, then sets up the tracker, the
	 * motion library with its handler thread, and a fresh tracking thread. If the tracker fails to
	 * initialise, it returns before any thread is made, and processImage then ignores frames.
	 */
	public void initialise(Context context) {
		this.context = context;

		HmdAssetsManager assetsManager = new HmdAssetsManager(context);
		assetsManager.deployAssetsFromTo("hmddata", context.getFilesDir().getAbsolutePath() + "/hmdData");
		assetsManager.deployAssetsFromTo("trackerdata", context.getFilesDir().getAbsolutePath() + "/trackerData");

		// The tracker is a singleton and is initialised only when this object holds none, so a
		// second initialise after stop reuses it.
		if (trackerWrapper == null) {
			trackerWrapper = TrackerWrapper.getInstance();
			String trackerDataFolder = context.getFilesDir().getAbsolutePath() + File.separator + "trackerData" + File.separator + "Facial Features Tracker - High.cfg";

			boolean result = trackerWrapper.initialise(context, trackerDataFolder);
			if (!result) {
				Log.e("HeadMovementDetection", "hmd initialisation failed");
				trackerWrapper.destroy();
				trackerWrapper = null;
				return;
			}
		}

		// stop() quits the handler thread but keeps the lib, so the thread is made again here.
		if (hmdLib == null || handlerThread == null) {
			if (hmdLib == null) {
				hmdLib = new HmdLibWrapper();
			}

			handlerThread = new HandlerThread("hmd.executor");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());

			initialiseLib();
		}

		// A new queue and tracking thread are made on each call; an earlier FrameTracker ends
		// through stop().
		this.tracker = new FrameTracker();
		this.frameQueue = new LinkedBlockingQueue<HeadMovementDetection.QueuedFrame>(10);
		Thread t = new Thread(this.tracker);
		t.start();
	}

	/**
	 * Shares the object's lock with setConfig and the scoring step, so the library is never
	 * rebuilt while a frame is scored. The old native instance is destroyed first because
	 * HmdLibWrapper.initialise does nothing while one exists. On failure the library and handler
	 * thread are dropped, so later frames skip scoring and their face handles are released
	 * straight away.
	 */
	private synchronized void initialiseLib() {
		if (hmdLib != null) {
			hmdLib.destroy();

			String folder = context.getFilesDir().getAbsolutePath() + File.separator + "hmdData" + File.separator;

			String modelName = folder + "hvn_models_motion.dat";
			String modelName_pre = folder + "hvn_models_motion_pre.dat";
			String modelName2 = folder + "hvn_models_spoof.dat";
			String modelName2_pre = folder + "hvn_models_spoof_pre.dat";
			String modelName3 = folder + "hvn_models_inst_motion.dat";
			String modelName3_pre = folder + "hvn_models_inst_motion_pre.dat";
			String modelName4 = folder + "hvn_models_inst_spoof.dat";
			String modelName4_pre = folder + "hvn_models_inst_spoof_pre.dat";

			// Fixed weight passed to the native library; no setting changes it.
			float antiSpoofingWeight = 1.0f;

			boolean result = hmdLib.initialise(modelName, modelName_pre, modelName2, modelName2_pre, modelName3, modelName3_pre, modelName4, modelName4_pre, antiSpoofingWeight, distanceCutoff, nodTimeLimit,
					shakeTimeLimit);
			if (!result) {
				Log.e("HeadMovementDetection", "initialiseHmdLib - Failed to initialise hmd lib");
				hmdLib.destroy();
				hmdLib = null;

				if (handlerThread != null) {
					handlerThread.quit();
					handlerThread = null;
				}

				handler = null;
			}
		}
	}

	/**
	 * The motion library is kept and the tracker is stopped but not freed, so a later initialise
	 * remakes just the handler thread and the tracking thread.
	 */
	public void stop() {
		if (tracker != null) {
			tracker.requestStop();
		}

		if (trackerWrapper != null) {
			this.trackerWrapper.stop();
		}

		if (handler != null) {
			handler = null;
		}

		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	public void reset() {
	}

	/**
	 * Must follow a successful initialise: the tracker returns the size it processes at, and that
	 * width and height are later passed with each face handle to the motion library.
	 */
	public void start(int frameWidth, int frameHeight, int orientation, int flip) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		if (this.trackerWrapper != null) {
			int[] res = this.trackerWrapper.start(frameWidth, frameHeight, orientation, flip, true);

			this.processWidth = res[0];
			this.processHeight = res[1];
		}
	}

	public boolean isStarted() {
		return trackerWrapper != null && trackerWrapper.isRunning();
	}

	public void setListener(HmdLivenessListener eventsListener) {
		this.listener = eventsListener;
	}

	/**
	 * Stamps the frame with wall-clock milliseconds and replaces anything still queued, so under
	 * load the tracker skips to the latest frame instead of falling behind; the offer waits up to
	 * 10 ms for space.
	 */
	public void processImage(byte[] img) {
		if (trackerWrapper != null) {
			long timestamp = System.currentTimeMillis();

			QueuedFrame frame = new QueuedFrame();
			frame.image = img;
			frame.timestamp = timestamp;

			frameQueue.clear();
			try {
				frameQueue.offer(frame, 10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Frees both native instances and quits the handler thread; after this, initialise must run
	 * again before frames are handled.
	 */
	public void destroy() {
		if (trackerWrapper != null) {
			this.trackerWrapper.destroy();
			trackerWrapper = null;
		}

		if (hmdLib != null) {
			hmdLib.destroy();
			this.hmdLib = null;
		}

		if (handlerThread != null) {
			this.handlerThread.quit();
			this.handlerThread = null;
		}
	}

	/**
	 * A camera frame and the time processImage received it.
	 */
	private class QueuedFrame {
		public byte[] image;
		public long timestamp;
	}

	/**
	 * Runs on its own thread, polling with a 100 ms timeout so a stop request is seen within about
	 * that time even when no frames arrive.
	 */
	private class FrameTracker implements Runnable {
		QueuedFrame currentFrame;
		private volatile boolean stopRequested = true;
		private Object lock = new Object();

		public void requestStop() {
			synchronized (lock) {
				stopRequested = true;
			}

		}

		@Override
		public void run() {
			stopRequested = false;
			try {
				while (!stopRequested) {
					QueuedFrame frame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
					if (frame != null) {
						currentFrame = frame;
						// Holding the lock while tracking makes requestStop wait for the current
						// frame to finish; a frame taken just before a stop is not tracked, since
						// destroy may follow the stop.
						synchronized (lock) {
							if (!stopRequested) {
								TrackerWrapperTrackingResults result = trackerWrapper.trackFrame(currentFrame.image, currentFrame.timestamp);
								onFinishedTrackingFrame(result.daonFaceHandle, result.trackerStatus, result.trackerInstability, result.trackerFps, result.timestamp, currentFrame.image);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				stopRequested = true;
			}
		}
	}

	/**
	 * Called on the tracking thread. With grouping on, tracker status, fps and the optional image
	 * go into the bundle first and the scoring task adds its results, so the listener gets one
	 * bundle per frame from the handler thread. With grouping off, tracker data is sent at once
	 * from this thread and the score follows separately in a new bundle. The face handle is
	 * released by the scoring task after scoring, or below when there is no handler.
	 */
	public void onFinishedTrackingFrame(final long daonFaceHandle, int trackerStatus, int trackerInstability, float trackerFps, int timestamp, byte[] image_bytes) {
		final Bundle trackerBundle = new Bundle();
		
		if (!groupCallbacks || listener == null) {
			// dont build tracking data
		} else {
			trackerBundle.putInt(R_STATUS_TRACKER, mapTrackerStatus(trackerStatus));
			trackerBundle.putFloat(R_TRACKER_FPS, trackerFps);
			
			if (returnImage) {
				if (trackerWrapper != null) {
					trackerBundle.putByteArray(R_ORIGINAL_IMAGE, image_bytes);
				} else {
					trackerBundle.putByteArray(R_ORIGINAL_IMAGE, null);
				}
			}
		}

		// A copy, since stop() may clear the field meanwhile.
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (hmdLib != null) {
						// process hmd
						long t1 = System.currentTimeMillis();
						HmdLibWrapper.HmdLibResult hmdResult;
						// setConfig rebuilds the lib under this same lock, so it never changes
						// mid-frame; a failed rebuild leaves no lib, and the calculation fails.
						synchronized (HeadMovementDetection.this) {
							hmdResult = hmdLib != null ? hmdLib.processFrame(daonFaceHandle, processWidth, processHeight) : null;
						}
						long t2 = System.currentTimeMillis();
						
						// free daon face
						if (trackerWrapper != null) {
							trackerWrapper.releaseDaonFace(daonFaceHandle);
						}

						// post hmd result
						if (listener != null) {
							
							Bundle lb = groupCallbacks ? trackerBundle : new Bundle();
							
							if (hmdResult != null) {
								lb.putInt(R_STATUS_HMD, StatusTypeHmdCalculationSuccess);
								lb.putInt(R_MOTION_TYPE, hmdResult.motionType);
								lb.putFloat(R_MOTION_CONFIDENCE, hmdResult.motionConfidence);

								boolean live = false;
								// With the default threshold 0.6, a confidence of 0.6 or 0.75
								// counts as live and 0.59 does not.
								if (hmdResult.motionConfidence >= threshold) {
									live = true;
								}

								lb.putBoolean(R_LIVE_MOTION_DETECTED, live);
								
							} else {
								lb.putInt(R_STATUS_HMD, StatusTypeHmdCalculationFailed);
							}
							
							// Milliseconds spent around the native scoring call, including any
							// wait for the object's lock.
							lb.putInt(R_HMD_PROCESS_TIME, (int) (t2 - t1));
							
							listener.onLivenessUpdate(lb);
						}
					}
				}
			});

		} else if (trackerWrapper != null) {
			// Without head movement processing, the face handle is released here.
			trackerWrapper.releaseDaonFace(daonFaceHandle);
		}
		
		if (!groupCallbacks && listener != null) {
			trackerBundle.putInt(R_STATUS_TRACKER, mapTrackerStatus(trackerStatus));
			trackerBundle.putFloat(R_TRACKER_FPS, trackerFps);
			
			if (returnImage) {
				if (trackerWrapper != null) {
					trackerBundle.putByteArray(R_ORIGINAL_IMAGE, image_bytes);
				} else {
					trackerBundle.putByteArray(R_ORIGINAL_IMAGE, null);
				}
			}
			
			listener.onLivenessUpdate(trackerBundle);
		}
	}

	// tracker status mapping (native tracker codes 0, 10 and 15)

	private int mapTrackerStatus(int trackerStatus) {
		// Unrecognised native codes map to StatusTypeNone.
		int mapped = StatusTypeNone;
		
		// For example native code 10 gives StatusTypeTrackingFace (1), and code 5 gives
		// StatusTypeNone (5).
		switch (trackerStatus) {
			case 0:
			mapped = StatusTypeFindingFace;
			break;
			case 10:
			mapped = StatusTypeTrackingFace;
			break;
			case 15:
			mapped = StatusTypeReFindingFace;
			break;
			default:
			break;
		}
		
		return mapped;
	}
}
