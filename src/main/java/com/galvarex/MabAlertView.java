/*
 * Shows one- or two-button alert dialogs on the UI thread for the native side and reports each
 * button press back through the native AlertResponse, together with the listener handle given at
 * construction and a per-call callback value. Display sends its result through a static handler on
 * the main looper, while DisplayAlways calls AlertResponse directly from a click listener. Visible
 * tells whether the last dialog shown is still on screen.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class MabAlertView {

	private AlertDialog dialog;
	private long listener;
	private MabActivity activity = MabActivity.getInstance();

	static final int kButton0 = 0;
	static final int kButton1 = 1;
	static final int kButton2 = 2;

	/**
	 * Built when the class is first loaded, from the main looper of the activity then current, so
	 * a live MabActivity must exist before the class is first used.
	 */
	private static Handler handler = new Handler(MabActivity.getInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			MabAlertView obj = (MabAlertView) message.obj;
			obj.AlertResponse(obj.listener, message.what, message.getData().getLong("callback"));
		}
	};

	public native void AlertResponse(long listener, int button, long callback);

	public MabAlertView(long _listener) {
		this.listener = _listener;
	};

	public void DisplayAlways(final String title, final String message, final String button_text,
			final long callback) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setCancelable(false).setPositiveButton(button_text, null).show();

				// The click listener on the positive button replaces the dialog's own, so pressing
				// it reports kButton0 without dismissing the dialog, and every press sends another
				// response.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertResponse(listener, kButton0, callback);

						}
					});
				}

			}
		});
	}

	public void Display(final String title, final String message, final String button_text1,
			final String button_text2, final long callback) {

		final MabAlertView view = this;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// One message serves every button. what starts as kButton0 and is changed to
				// kButton1 only by the positive button of a two-button dialog. The callback
				// travels in the message's data, where handleMessage reads it back.
				final Message button_msg = Message.obtain();
				button_msg.setTarget(handler);
				button_msg.what = kButton0;
				button_msg.obj = view;
				button_msg.getData().putLong("callback", callback);

				// With two buttons, button_text1 is the negative button (kButton0) and button_text2
				// the positive one (kButton1).
				if (button_text2 != null) {
					dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
							.setCancelable(false)
							.setPositiveButton(button_text2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									button_msg.what = kButton1;
									button_msg.sendToTarget();
								}
							}).setNegativeButton(button_text1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									button_msg.sendToTarget();
								}
							}).show();
				} else {
					dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
							.setCancelable(false)
							.setPositiveButton(button_text1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									button_msg.sendToTarget();
								}
							}).show();
				}

			}
		});
	}

	/**
	 * Returns false before any dialog has been shown.
	 */
	public boolean Visible() {
		if (dialog != null) {
			return dialog.isShowing();
		} else {
			return false;
		}
	}
};
