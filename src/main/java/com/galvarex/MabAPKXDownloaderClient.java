package com.galvarex;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;

/**
 * Finds this version's expansion files in the activity's OBB folder. When the main file is
 * missing, fetching it needs Google Play's licensing check; a refusal fails the start.
 */
public class MabAPKXDownloaderClient implements LicenseChecker.Callback {

	private MabActivity activity;

	public static boolean isAPKXEnabled(MabActivity activity) {
		return MabDefines.ENABLE_APK_EXPANSION_FILES;
	}

	public MabAPKXDownloaderClient(MabActivity activity) {
		this.activity = activity;
		// Posted, so the activity holds this client before the completion callback releases it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				check();
			}
		});
	}

	private String expansionPath(String kind) throws PackageManager.NameNotFoundException {
		int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		return new File(activity.getObbDir(), kind + "." + version + "." + activity.getPackageName() + ".obb").getPath();
	}

	private void check() {
		if (activity == null) {
			return;
		}
		try {
			String main = expansionPath("main");
			String patch = expansionPath("patch");
			if (new File(main).isFile()) {
				MabLog.msg("APK Expansion files present: " + main);
				activity.onExpansionDownloadComplete(main, new File(patch).isFile() ? patch : "");
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			MabLog.err(e.toString());
		}
		MabLog.msg("APK Expansion files missing; asking the licensing service");
		new LicenseChecker(activity, MabActivity.getEncodedPublicKey(), MabActivity.getSALT()).checkAccess(this);
	}

	public void dontAllow(int reason) {
		MabLog.msg("Licensing refused: " + reason);
		if (activity != null) {
			activity.onExpansionDownloadFailed();
		}
	}

	public void onDestroy() {
		activity = null;
	}
}
