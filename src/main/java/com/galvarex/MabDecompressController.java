/*
 * Drives the check-and-extract flow for pkcmn.pak into the activity's external files directory and
 * keeps the screen in step with it. decompress asks MabDecompress.status for a verdict and,
 * depending on it, shows a retry/cancel error dialog, reports success at once, or switches to the
 * progress layout and starts extraction with itself as listener. Progress callbacks move the bar.
 * On success, the activity is told through onDecompressComplete and every reference is dropped,
 * after which later callbacks do nothing. Retry from the dialog reruns the whole sequence.
 */
package com.galvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvarex.MabCore.R;

import java.io.File;

public class MabDecompressController implements MabDecompress.Progress {
	private MabActivity mActivity;
	private MabDecompress mDecompress;
	
	// These views are only set once decompression starts and are cleared when
	// it finishes, so they can be null. Check before use.
	private TextView mText;
	private TextView mPercentageText;
	private ProgressBar mProgressBar;
	
	/**
	 * Reads a boolean from the app's manifest meta-data; any exception, including one from a
	 * missing meta-data bundle, yields false.
	 */
	public static boolean enabled(MabActivity activity) {
		try {
			return activity.getPackageManager().
	 				 getApplicationInfo(
	 						 activity.getPackageName(),
	 						 PackageManager.GET_META_DATA).metaData.
			 		 		 getBoolean("enable_pkcmn_decompression");
		}
		catch(Exception e) {
			MabLog.msg("Failed to load 'enable_pkcmn_decompression' - " + e.getMessage());
			return false;
		}
	}
	
	public MabDecompressController(String filename, MabActivity activity) {
		mActivity = activity;
		mDecompress = new MabDecompress(filename, mActivity.getAssets());
	}
	
	public void decompress() {
		try {
			File output_directory = mActivity.getExternalFilesDir(null);
			
			// Every Status value has a case here; default only catches values added later.
			switch(mDecompress.status("pkcmn.pak", output_directory)) {
				case STATUS_STORAGE_NOT_AVAILABLE:
					showErrorDialog(R.string.decompress_sdcard_unavailable);
					break;
					
				case STATUS_STORAGE_NOT_WRITABLE:
					showErrorDialog(R.string.decompress_sdcard_unwritable);
					break;
					
				case STATUS_MKDIRS_FAILED:
					showErrorDialog(R.string.decompress_mkdirs_failed);
					break;
					
				case STATUS_DECOMPRESSED:
					decompressFinished(true);
					break;
					
				case STATUS_REMOVE_FAILED:
					showErrorDialog(R.string.decompress_remove_failed);
					break;
					
				case STATUS_NO_SPACE:
					showErrorDialog(R.string.decompress_sdcard_full);
					break;
					
				case STATUS_DECOMPRESS:
					// The layout must be set before the views are looked up; the bar stays
					// indeterminate until the first progress update.
					mActivity.setContentView(R.layout.decompress);
					
					mText = mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_statusText);
					mPercentageText = mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_percentageText);
					mProgressBar = mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_progressBar);
					
					mText.setText(R.string.decompressing);
					mProgressBar.setIndeterminate(true);
					
					// Background image resource id from manifest meta-data; Bundle.getInt gives 0
					// when the key is absent.
					int decompressBackgroundResource = mActivity.getPackageManager().
							 		   					 getApplicationInfo(
							 		   						mActivity.getPackageName(),
							 		   						PackageManager.GET_META_DATA).metaData.
							 								 getInt("com_galvarex_decompress_background");
					
					ImageView backgroundView = mActivity.findViewById(R.id.com_galvarex_mabcore_decompress_background);
					
					backgroundView.setImageResource(decompressBackgroundResource);
					
					// Runs asynchronously; progress and the result come back to this object on the
					// UI thread.
					mDecompress.decompress("pkcmn.pak", output_directory, this);
					break;
					
				default:
					showErrorDialog(R.string.decompress_failed);
					break;
			}
		} catch (Exception e) {
			MabLog.msg("Decompression failed - " + e.getMessage());
			showErrorDialog(R.string.decompress_failed);
		}
	}
	
	/**
	 * Reruns every check from the start, so storage that was remounted or space that was freed is
	 * picked up.
	 */
	public void onRetry() {
		decompress();
	}
	
	public void onCancel() {
		mActivity.finish();
	}
	
	@Override
	public void decompressProgress(long bytes_so_far, long bytes_total) {		
		if (mProgressBar != null) {
			// Only mProgressBar is tested because all three views are assigned together. The
			// product is formed in long before the cast: 3,000,000 of 12,000,000 bytes gives
			// 300,000,000 / 12,000,000 = 25%.
			mPercentageText.setText(String.format("%d%%", (int)(bytes_so_far * 100 / bytes_total)));
			mProgressBar.setIndeterminate(false);
			mProgressBar.setMax((int)bytes_total);
			mProgressBar.setProgress((int)bytes_so_far);
		}
	}
	
	@Override
	public void decompressFinished(boolean success) {
		// mActivity is cleared once decompression has completed successfully
		if (mActivity != null) {
			// The activity is notified before references are cleared, so onDecompressComplete
			// still sees a live controller.
			if (success) {
				mActivity.onDecompressComplete();
				
				mDecompress = null;
				mProgressBar = null;
				mText = null;
				mActivity = null;
			} else {
				// Failure leaves mActivity set so the dialog can offer retry.
				showErrorDialog(R.string.decompress_failed);
			}
		}
	}
	
	private void showErrorDialog(int message) {
		// Each call adds a new dialog fragment under the tag "dialog".
		new DecompressErrorDialog(message, this).show(mActivity.getFragmentManager(), "dialog");
	}
	
	/**
	 * Offers retry, which reruns the whole status check, or cancel, which finishes the activity.
	 * One restored into a recreated activity closes at once, as that activity runs the check again.
	 */
	public static class DecompressErrorDialog extends DialogFragment {
		int mMessage;
		MabDecompressController mController;
		Activity mActivity;
		
		/**
		 * No-argument form used when the framework restores the fragment; mController stays null,
		 * which onCreate treats as restored.
		 */
		public DecompressErrorDialog() {
		}
		
		public DecompressErrorDialog(int message, MabDecompressController controller) {
			mMessage = message;
			mController = controller;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (mController == null) {
				dismiss();
			}
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The attached activity builds the dialog and is finished on cancel; it is cleared on
			// detach.
			mActivity = activity;
		}
		
		@Override
		public void onDetach() {
			mActivity = null;
			super.onDetach();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			mActivity.finish();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(mMessage)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mController.onRetry();
						}
			    	})
		    	   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		                   mController.onCancel();
		    		   }
		    	   });
		    	   
			return builder.create();
		}
	}
}
