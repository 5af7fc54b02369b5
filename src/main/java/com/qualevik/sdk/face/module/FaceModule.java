package com.qualevik.sdk.face.module;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.face.YUV;

/**
 * A unit of face processing that works on camera frames.
 */
public interface FaceModule {

    String getModuleName();

    boolean isReady();

    void setImageSize(int width, int height);

    Bundle processFrame(YUV frame);

    boolean isResultAccepted(Bundle result);

    void onResultDelivered(Bundle result);

    void showModuleMissingDialog(Context context);

    void stop();
}
