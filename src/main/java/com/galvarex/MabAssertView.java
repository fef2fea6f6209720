/*
 * Shows a three-button assertion dialog on the UI thread and passes the chosen button back to
 * native code through AssertResponse, along with the pointer given at construction. Each button
 * has its own Message carrying this view, and the static handler on the main looper turns that
 * message into the native call.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class MabAssertView {

	static final int kBreak = 0;
	static final int kContinue = 1;
	static final int kIgnore = 2;

	private AlertDialog dialog;
	private long response_ptr;
	private MabActivity activity = MabActivity.getInstance();

	/**
	 * Created when the class loads and bound to the main looper of the activity then current, so a
	 * live MabActivity must exist before first use.
	 */
	private static Handler handler = new Handler(MabActivity.getInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			MabAssertView obj = (MabAssertView) message.obj;
			obj.AssertResponse(obj.response_ptr, message.what);
		}
	};

	/**
	 * result is kBreak, kContinue or kIgnore, matching the Break, Continue and Ignore buttons.
	 */
	public native void AssertResponse(long response_ptr, int result);

	public MabAssertView(long _response_ptr) {
		this.response_ptr = _response_ptr;
	};

	public void Assert(final String title, final String message) {
		final MabAssertView view = this;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// A separate message is prepared for each button because a sent Message cannot be
				// reused; which one is sent decides the result code.
				final Message break_msg = Message.obtain();
				break_msg.setTarget(handler);
				break_msg.what = kBreak;
				break_msg.obj = view;

				final Message continue_msg = Message.obtain();
				continue_msg.setTarget(handler);
				continue_msg.what = kContinue;
				continue_msg.obj = view;

				final Message ignore_msg = Message.obtain();
				ignore_msg.setTarget(handler);
				ignore_msg.what = kIgnore;
				ignore_msg.obj = view;

				// Not cancelable, since dismissing it without pressing a button would send no
				// response.
				dialog = new AlertDialog.Builder(activity)
						.setTitle("Assert Failed: " + title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Break", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								break_msg.sendToTarget();
							}
						})
						.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								continue_msg.sendToTarget();
							}
						})
						.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ignore_msg.sendToTarget();
							}
						}).show();

			}
		});
	}

};
