/*
 * Drives one fingerprint capture as a shared, lazily created fragment, shown either as a dialog or
 * in a layout container. It turns the authenticator's callbacks into a single local broadcast
 * result. onCreate builds the FingerprintAuthenticator from the options argument. onStart asks for
 * the fingerprint permission on Marshmallow and later, or checks enrollment directly before that,
 * and onRequestPermissionsResult checks the lock screen and enrolled prints before starting.
 * Success, errors and denials all end in finishWithResult, whose broadcast IXAFingerprintFactor's
 * receiver turns into signing or a failure callback.
 */
package com.qualevik.sdk.device;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticator;
import com.qualevik.sdk.device.authenticator.fingerprint.FingerprintAuthenticatorFactory;
import com.qualevik.sdk.device.util.LocalBroadcastHelper;

/**
 * Runs one fingerprint capture, either as a dialog or inside a container. It reports the result as
 * a local broadcast with action "com.qualevik.identityx.fingerprint": status 0 means success, and
 * anything else is an IXAErrorCodes value.
 */
public class IXAFingerprintCaptureFragment extends DialogFragment implements AuthenticationListener {

	ImageView iconView;
	private TextView infoText;

	/**
	 * Null when the factory found no usable authenticator; every use checks for that.
	 */
	private FingerprintAuthenticator authenticator = null;

	/**
	 * Copied into the authenticator only in onCreate, so setMaxAttempts must be called before the
	 * fragment is created for the value to apply.
	 */
	private int maxAttempts = 0;
	/**
	 * True from startAuthentication until stopAuthentication; IXAFingerprintFactor.authenticate
	 * ignores new requests while it is set, and onPause uses it to cancel a running capture.
	 */
	private boolean authenticating = false;

	/**
	 * Main-looper handler, so view updates posted through it run on the UI thread whichever thread
	 * calls the callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static final String ARGUMENT_OPTIONS = "ixa.options";

	/**
	 * Restores the default prompt after a failed-attempt message; showInfoResource removes it
	 * first so a newer message is not overwritten when it fires.
	 */
	private Runnable resetInfoRunnable = new Runnable() {
		
		@Override
		public void run() {
			infoText.setText(R.string.fingerprint_info);
		}
	};
	
	/**
	 * The holder class is initialised on the first getInstance call, so one fragment instance is
	 * created then and shared by every IXAFingerprintFactor.
	 */
	static IXAFingerprintCaptureFragment getInstance() {
		return InstanceHolder.instance;
	}

	private static final class InstanceHolder {
		public static final IXAFingerprintCaptureFragment instance = new IXAFingerprintCaptureFragment();
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog);
		// Not cancelable, so back or an outside touch does not dismiss the dialog; the flow ends
		// through finishWithResult or cancel.
		setCancelable(false);
		int options = 0;
		if (getArguments() != null) {
			options = getArguments().getInt(ARGUMENT_OPTIONS);
		}
		// Options come from the ARGUMENT_OPTIONS bundle set by IXAFingerprintFactor and default to
		// 0 without arguments; a null authenticator is reported right away as
		// ERROR_HW_UNAVAILABLE.
		authenticator = FingerprintAuthenticatorFactory.create(getActivity(), options);
		if (authenticator == null) {
			finishWithResult(IXAErrorCodes.ERROR_HW_UNAVAILABLE);
		} else {
			if (authenticator.isDialogBased()) {
				setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_Transparent);
			}
			authenticator.setMaxFailedAttempts(maxAttempts);
			authenticator.setListener(this);			
		}
	}

	public boolean isAuthenticating() {
		return authenticating;
	}

	private void finishWithResult(int code) {
		LocalBroadcastHelper localBroadcastHelper = LocalBroadcastHelper.getInstance(getActivity());
		localBroadcastHelper.sendStatusBroadcast("com.qualevik.identityx.fingerprint", code, null);
		
		// In container mode the fragment stays in place after reporting; only a dialog is
		// dismissed.
		if (getShowsDialog()) {
			dismiss();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Request code 0 matches the request made in onStart; an empty result array, as when the
		// request is interrupted, counts as denial.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (!IXAFactor.isLockScreenEnabled(getActivity())) {
				// No lock screen
				finishWithResult(IXAErrorCodes.ERROR_DEVICE_LOCK_DISABLED);
			} else if ((authenticator != null && !authenticator.hasEnrolled())) {
				// We can use the fingerprint reader but there aren't any prints registered
				finishWithResult(IXAErrorCodes.ERROR_NO_PRINTS);
			} else {
				startAuthentication();
			}
		} else {
			finishWithResult(IXAErrorCodes.ERROR_PERMISSION_DENIED);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// The shared fragment may keep the views of an earlier capture; a dialog based one has none.
		infoText = null;
		iconView = null;
		// Only an authenticator that is not dialog based gets the layout. getDialog is non-null
		// only when shown as a dialog, so the title is set in that mode alone.
		if (authenticator != null && !authenticator.isDialogBased()) {
			if (getDialog() != null) {
				getDialog().setTitle(getString(R.string.fingerprint_title));
			}
			view = inflater.inflate(R.layout.daon_fingerprint_dialog_container, container, false);
			infoText = view.findViewById(R.id.fingerprint_info);
			iconView = view.findViewById(R.id.fingerprint_icon);
			Button cancelBtn = view.findViewById(R.id.cancel_button);
			if (cancelBtn != null) {
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopAuthentication();
					}
				});
			}
			Button passwordBtn = view.findViewById(R.id.password_button);
			if (passwordBtn != null) {
				passwordBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen cancels a running capture and dismisses the fragment, so the next
		// authenticate call starts over.
		if (authenticating) {
			cancel(true);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		stopAuthentication();
	}

	@Override
	public void onStart() {
		super.onStart();
		// On Marshmallow and later the permission is requested on every start and the flow
		// continues in onRequestPermissionsResult. Before that, enrollment is checked directly,
		// and a missing authenticator has already been reported by onCreate.
		if (FingerprintAuthenticatorFactory.isMarshmallowOrLater()) {
			requestPermissions(new String[]{android.Manifest.permission.USE_FINGERPRINT}, 0);
		} else if (authenticator != null) {
			if (authenticator.hasEnrolled()) {
				startAuthentication();
			} else {
				onShowRegisterDialog();
			}
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		LocalBroadcastHelper localBroadcastHelper = LocalBroadcastHelper.getInstance(getActivity());
		// Releases the receiver registration made through the same LocalBroadcastHelper in
		// IXAFingerprintFactor.authenticate.
		localBroadcastHelper.unregisterReceiver();
	}

	public void cancel(boolean dismissDialog) {
		stopAuthentication();
		if (dismissDialog) {
			dismiss();
		}
	}

	private void stopAuthentication() {
		if (authenticator != null) {
			authenticator.cancel();
		}
		authenticating = false;
	}

	public void setMaxAttempts(int max) {
		maxAttempts = max;
	}

	private void startAuthentication() {
		setIconResource(R.drawable.ic_fp_40px);
		showInfoResource(R.string.fingerprint_info);
		if (authenticator != null) {
			authenticator.startAuthentication(null, false);
			authenticating = true;
		}
	}

	/**********************************************************************************************
	* Callback handlers
	**********************************************************************************************/
	protected void onShowRegisterDialog() {
		// Reached only from the pre-Marshmallow path in onStart. Yes closes the capture dialog and
		// starts enrollment without broadcasting a result; No reports ERROR_NO_PRINTS.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.fingerprint_not_registered);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (getShowsDialog()) {
					dismiss();
				}
				if (authenticator != null) {
					authenticator.enroll();
				}
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithResult(IXAFactor.ERROR_NO_PRINTS);
			}
		});
		AlertDialog enrollDialog = dialog.create();
		enrollDialog.show();
	}

	@Override
	public void onFingerEnrolled() {
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence message) {
		setIconResource(R.drawable.ic_fingerprint_error);
		showMessage(message);
		// No result is sent once the fragment is detached. finishWithResultDelayed posts on
		// infoText, so the delay is used only when that view exists. Cancellations are reported at
		// once, other errors after 1600 ms so the message can be read.
		if (getActivity() != null) {
			// Without an info text view, or when canceled, report the result immediately
			if (infoText == null || errorCode == IXAErrorCodes.ERROR_CANCELED) {
				finishWithResult(errorCode);
			} else {
				finishWithResultDelayed(errorCode, 1600);
			}
		}
	}

	@Override
	public void onAuthenticationInfo(int infoCode, CharSequence message) {
		if (message != null) {
			showMessage(message);
		} else {
			showInfoResource(infoCode);
		}
	}

	@Override
	public void onAuthenticationSucceeded() {
		setIconResource(R.drawable.ic_fingerprint_success);
		showInfoResource(R.string.fingerprint_recognized);
		// Delay the result while the info text is shown; otherwise report it immediately
		if (infoText != null) {
			finishWithResultDelayed(0, 1300);
		} else {
			finishWithResult(0);
		}
	}

	@Override
	public void onAuthenticationFailed() {
		// A rejected finger does not end the capture: the error icon and failure text show for
		// 1000 ms, then the default icon and prompt return.
		if (iconView != null) {
			postIconResource(R.drawable.ic_fingerprint_error);
			iconView.postDelayed(new Runnable() {
				@Override
				public void run() {
					iconView.setImageResource(R.drawable.ic_fp_40px);
				}
			}, 1000);
		}
		if (infoText != null) {
			postInfoResource(R.string.fingerprint_failed);
			infoText.postDelayed(resetInfoRunnable, 1000);
		}
	} 

	/**********************************************************************************************
	* UI
	**********************************************************************************************/
	private void finishWithResultDelayed(final int result, long delay) {
		infoText.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishWithResult(result);
			}
		}, delay);
	}

	private void showMessage(final CharSequence message) {
		if (infoText != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					infoText.setText(message);
				}
			});
		}
	}

	/**
	 * Unlike showMessage, these two post without checking for null views; each caller checks
	 * first.
	 */
	private void postInfoResource(final int message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				infoText.setText(message);
			}
		});
	}

	private void postIconResource(final int icon) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				iconView.setImageResource(icon);
			}
		});
	}

	private void showInfoResource(final int message) {
		if (infoText != null) {
			if (infoText.getHandler() != null) {
				infoText.getHandler().removeCallbacks(resetInfoRunnable);
			}
			postInfoResource(message);
		}
	}

	private void setIconResource(final int icon) {
		if (iconView != null) {
			postIconResource(icon);
		}
	}
}
