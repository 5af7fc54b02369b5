/*
 * Wraps a Bundle of enrollment output and reads the enrolled flag and error code from it under
 * fixed keys.
 */
package com.qualevik.sdk.face;

import android.os.Bundle;

public class EnrollResult {

	public static final String RESULT_ENROLLED = "result.face.enroll.enrolled";
	public final static String RESULT_ERROR = "result.face.enroll.error";

	/**
	 * Error codes are negative; getErrorCode returns 0 when the bundle holds no error entry.
	 */
	public final static int ERROR_BAD_QUALITY = -4;
	public final static int ERROR_EYES_NOT_FOUND = -3;
	public final static int ERROR_MULTIPE_FACES = -2;
	public final static int ERROR_FACE_NOT_FOUND = -1;

	Bundle bundle;

	EnrollResult(Bundle bundle) {
		this.bundle = bundle;
	}

	public boolean isEnrolled() {
		return bundle.getBoolean(RESULT_ENROLLED, false);
	}

	public int getErrorCode() {
		return bundle.getInt(RESULT_ERROR, 0);
	}

}
