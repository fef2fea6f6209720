/*
 * Copies a named resource and its companion .sha1 file out of a zip archive, or out of the app's
 * assets when no archive path is given, into an output directory. Callers first call status. It
 * opens the archive and runs a fixed sequence of checks: storage mounted, copy up to date,
 * writable, directory made, old copies deleted, enough space. It returns the first failing check,
 * STATUS_DECOMPRESSED when the copy is current, or STATUS_DECOMPRESS when extraction should go
 * ahead. decompress then starts a background AsyncTask that streams both entries to disk and
 * reports byte counts and the outcome through Progress. The archive that status opens is kept in a
 * field that every later read goes through, so status must run before decompress.
 */
package com.galvarex;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MabDecompress {
	/**
	 * Verdict from status: STATUS_DECOMPRESS means extraction is needed and can proceed,
	 * STATUS_DECOMPRESSED means the existing copy matches, and the rest name the check that
	 * stopped it.
	 */
	public enum Status {
		STATUS_STORAGE_NOT_AVAILABLE,
		STATUS_STORAGE_NOT_WRITABLE,
		STATUS_DECOMPRESSED,
		STATUS_MKDIRS_FAILED,
		STATUS_REMOVE_FAILED,
		STATUS_NO_SPACE,
		STATUS_UNEXPECTED_ERROR,
		STATUS_DECOMPRESS
	}
	
	/**
	 * Called by the extraction task on the UI thread, as AsyncTask delivers progress and results
	 * there; byte counts are cumulative over both entries against their combined size.
	 */
	public interface Progress {
		void decompressProgress(long bytes_so_far, long bytes_total);
		void decompressFinished(boolean success);
	}
	
	/**
	 * The hash entry is SHA1_SIZE bytes of text, 40, the length of a SHA-1 digest written as hex.
	 */
	final static String SHA1_EXTENSION = ".sha1";
	final static int SHA1_SIZE = 40;

	private String mFilename;
	private AssetManager mAssetManager;
	/**
	 * Set by status when a filename is given; while null, open reads from mAssetManager instead.
	 */
	private ZipResourceFile mZipResourceFile;
	
	public MabDecompress(String filename, AssetManager asset_manager) {
		mFilename = filename;
		mAssetManager = asset_manager;
	}
	
	public Status status(String file, File output_directory) {
		try {
			if (mFilename != null && !mFilename.isEmpty()) {
				File zip_match = new File(mFilename);
				
				// Only logged: neither this mkdirs result nor the existence walk below changes the
				// returned status.
				MabLog.msg("Creating '" + zip_match.getParentFile().getPath() + "' " + (zip_match.getParentFile().mkdirs() ? "succeeds" : "fails"));
				
				File parent = zip_match;
				while (parent != null) {
					MabLog.msg("The file '" + parent.getPath() + "' " + (parent.exists() ? "exists" : "doesn't exist"));
					parent = parent.getParentFile();
				}
				
				// Failing to open the archive throws IOException, which the catch turns into
				// STATUS_UNEXPECTED_ERROR.
				mZipResourceFile = new ZipResourceFile(mFilename);

			}
			
			if (!storageAvailable(output_directory)) {
				return Status.STATUS_STORAGE_NOT_AVAILABLE;
			}
			
			// The up-to-date check runs before the writability checks, so a read-only mount
			// holding a current copy still reports STATUS_DECOMPRESSED.
			if (!outdated(file, output_directory)) {
				return Status.STATUS_DECOMPRESSED;
			}
			
			if (!storageWritable(output_directory)) {
				return Status.STATUS_STORAGE_NOT_WRITABLE;
			}
			
			if (!mkdirs(output_directory)) {
				return Status.STATUS_MKDIRS_FAILED;
			}
			
			// Stale output is deleted before the space check so its bytes count as free; deleting
			// the hash file too keeps outdated true until a new copy is fully written.
			if (!remove(file, output_directory)) {
				return Status.STATUS_REMOVE_FAILED;
			}
			
			if (!remove(file + SHA1_EXTENSION, output_directory)) {
				return Status.STATUS_REMOVE_FAILED;
			}
			
			if (!spaceAvailable(file, output_directory)) {
				return Status.STATUS_NO_SPACE;
			}

		} catch (IOException e) {
			MabLog.msg("An unexpected error occured decompressing '" + file + "' - " + e.toString());
			return Status.STATUS_UNEXPECTED_ERROR;
		}

		return Status.STATUS_DECOMPRESS;
	}
	
	/**
	 * Returns false only when a size lookup fails; true means the task was started, and the real
	 * outcome arrives later through listener.decompressFinished.
	 */
	public boolean decompress(String file, File output_directory, Progress listener) {
		boolean started = true;

		try {
			// The data entry is passed before its .sha1, so the hash that marks the copy as
			// current is written only after the data.
			new DecompressTask(decompressedSize(file) + decompressedSize(file + SHA1_EXTENSION), output_directory, listener).execute(file, file + SHA1_EXTENSION);
		} catch (IOException e) {
			MabLog.msg("Calculating decompressed size for '" + file + "' failed - " + e.toString());
			started = false;
		}

		return started;
	}
	
	/**
	 * Accepts read-only as well as read-write mounts; writability is checked separately after the
	 * up-to-date test.
	 */
	private boolean storageAvailable(File output_directory) {
		if (output_directory == null) {
			MabLog.msg("Storage is unavailable because output directory is null");
			return false;
		}
		
		String storage_state = Environment.getExternalStorageState();
		
		if (!(storage_state.equals(Environment.MEDIA_MOUNTED) || storage_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			MabLog.msg("Storage is unavailable because storage state is '" + storage_state + "'");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true on any missing file, wrong hash-file length, read failure or mismatch, so any
	 * doubt leads to re-extraction. It returns false only when both hash texts match and the
	 * extracted length equals the entry size.
	 */
	private boolean outdated(String file, File output_directory) {
		File extracted = new File(output_directory, file);
		
		if (!extracted.isFile()) {
			MabLog.msg("Outdated because '" + extracted + "' does not exist");
			return true;
		}
		
		File extracted_sha1 = new File(output_directory, file + SHA1_EXTENSION);
		
		if (!extracted_sha1.isFile()) {
			MabLog.msg("Outdated because '" + extracted_sha1 + "' does not exist");
			return true;
		}
		
		if (extracted_sha1.length() != SHA1_SIZE) {
			MabLog.msg("Outdated because '" + extracted_sha1 + "' is not " + SHA1_SIZE + " bytes as expected");
			return true;
		}
		
		byte[] compressed_sha1;
		
		try {
			compressed_sha1 = readSha1(open(file + SHA1_EXTENSION));
		} catch (IOException e) {
			MabLog.msg("Outdated check failed to read compressed SHA1 from '" + file + SHA1_EXTENSION + "'");
			return true;
		}
		
		byte[] extracted_sha1_data;
		
		try {
			extracted_sha1_data = readSha1(new FileInputStream(extracted_sha1));
		} catch (IOException e) {
			MabLog.msg("Outdated check failed to read extracted SHA1 from '" + extracted_sha1 + "'");
			return true;
		}
		
		if (!Arrays.equals(compressed_sha1, extracted_sha1_data)) {
			MabLog.msg("Outdated because SHA1 hashes do not match");
			return true;
		}
		
		try {
			if (extracted.length() != decompressedSize(file)) {
				MabLog.msg(String.format("Outdated because size does not match (%d != %d)", extracted.length(), decompressedSize(file)));
				return true;
			}
		} catch (IOException e) {
			MabLog.msg("Outdated check failed to read '" + file + "' to calculate decompressed size");
			return true;
		}
		
		MabLog.msg("The file '" + extracted + "' is up to date");
		return false;
	}
	
	private boolean storageWritable(File output_directory) {
		if (output_directory == null) {
			MabLog.msg("Storage is unwritable because output directory is null");
			return false;
		}
		
		String storage_state = Environment.getExternalStorageState();
		
		if (!(storage_state.equals(Environment.MEDIA_MOUNTED))) {
			MabLog.msg("Storage is not writable because storage state is '" + storage_state + "'");
			return false;
		}
		
		return true;
	}
	
	private boolean mkdirs(File output_directory) {
		try {
			if (!output_directory.exists() && !output_directory.mkdirs()) {
				MabLog.msg("Failed to create directory '" + output_directory + "'");
				return false;
			}
		} catch (SecurityException e) {
			MabLog.msg("Failed to create directory '" + output_directory + "' - " + e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * A file that does not exist counts as removed; only a failed delete returns false.
	 */
	private boolean remove(String file, File output_directory) {
		File to_remove = new File(output_directory, file);
		
		if (to_remove.exists() && !to_remove.delete()) {
			MabLog.msg("Failed to delete '" + file + "'");
			return false;
		}
		
		return true;
	}
	
	private boolean spaceAvailable(String file, File output_directory) throws IOException {
		StatFs stats = new StatFs(output_directory.getPath());
		long output_size = decompressedSize(file) + decompressedSize(file + SHA1_EXTENSION);
		
		// Uses >=, so needing exactly the free space fails: 1000 bytes needed with 1000 free
		// returns false.
		if (output_size >= availableSpace(stats)) {
			MabLog.msg(String.format("Decompressed size of '%s' (%d) is greater than available space (%d)", file, output_size, availableSpace(stats)));
			return false;
		}
		
		return true;
	}
	
	@SuppressLint("NewApi")
	private long availableSpace(StatFs stats) {
		// The older int getters are widened before multiplying: 1,000,000 free blocks of 4096
		// bytes is 4,096,000,000, past the int maximum of 2,147,483,647.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return stats.getFreeBlocksLong() * stats.getBlockSizeLong();
		} else {
			return (long)stats.getFreeBlocks() * (long)stats.getBlockSize();
		}
	}
	
	/**
	 * Caller owns and must close the returned stream.
	 */
	private InputStream open(String file) throws IOException {
		if (mZipResourceFile != null) {
			return mZipResourceFile.getInputStream(file);
		}
		
		return mAssetManager.open(file);
	}
	
	/**
	 * Takes available() on a freshly opened stream as the entry's size and closes the stream.
	 */
	private int decompressedSize(String file) throws IOException {
		InputStream stream = open (file);
		int size = 0;
		
		size += stream.available();
		stream.close();
		
		return size;
	}

	private byte[] readSha1(InputStream input) throws IOException {
		byte[] sha1 = new byte[SHA1_SIZE];
		try {
			// The input is closed in the finally block even when the read throws.
			input.read(sha1);
		} finally {
			input.close();
		}
		
		return sha1;
	}
	
	/**
	 * Params are entry names, progress values are cumulative bytes written, and the result is
	 * overall success.
	 */
	private class DecompressTask extends AsyncTask<String, Long, Boolean> {
        File mOutputDirectory;
        Progress mProgress;
        long mTotalBytes;
        
        public DecompressTask(long total_bytes, File output_directory, Progress listener) {
            mTotalBytes = total_bytes;
            mOutputDirectory = output_directory;
            mProgress = listener;
        }
        
        @Override
        protected Boolean doInBackground(String... files) {
    		long bytes_so_far = 0;
        	Boolean success = true;

     		// Stops at the first entry that fails, and checks cancellation between files as well
     		// as between buffers.
     		for (int i = 0; i < files.length && !isCancelled(); i++) {
     			File outputFile = new File(mOutputDirectory, files[i]);
     			
     			MabLog.msg("Extracting '" + files[i] + "' to '" + outputFile + "'...");
     			
     			// try-with-resources closes both streams on every path; FileOutputStream replaces
     			// any existing file.
     			try (InputStream input = open(files[i]); OutputStream output = new FileOutputStream(outputFile)) {
     				int length;
     				byte[] buffer = new byte[1024 * 64];
     				
     				length = input.read(buffer);
     				while (length > 0 && !isCancelled()) {
     					output.write(buffer, 0, length);
     					bytes_so_far += length;
     					// bytes_so_far carries over between entries, so progress runs from 0 up to
     					// the sum of both sizes.
     					publishProgress(bytes_so_far);
     					length = input.read(buffer);
     				}
     				
     				MabLog.msg("Finished extracting '" + files[i] + "'");
     			} catch (IOException e) {
     				MabLog.msg("Failed to extract '" + files[i] + "' - " + e.toString());
     				success = false;
     				break;
     			}
     		}

     		return success; 
        }

        @Override
        protected void onPostExecute(Boolean result) {
    		if (mProgress != null) {
    			mProgress.decompressFinished(result);
    		}
        }
        
        @Override
        protected void onProgressUpdate(Long... bytes_so_far) {
    		if (mProgress != null) {
    			mProgress.decompressProgress(bytes_so_far[0], mTotalBytes);
    		}
        }
	}
}
