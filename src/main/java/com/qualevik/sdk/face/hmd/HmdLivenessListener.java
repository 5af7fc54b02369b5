package com.qualevik.sdk.face.hmd;

import android.os.Bundle;

/**
 * Receives HeadMovementDetection's results as Bundles keyed by the HmdDefinitions R_ names.
 */
public interface HmdLivenessListener {
	void onLivenessUpdate(Bundle result);
}
