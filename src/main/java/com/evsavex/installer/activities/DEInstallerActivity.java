/*
 * Unpacks the game's expansion zip files into a folder on external storage before the game starts,
 * then hands off to a subclass. onCreate takes the download type and file list from the subclass
 * and calls initializeDownload. That finishes at once when every marker file and the root .nomedia
 * exist; otherwise it runs an AsyncTask that extracts each file from assets, from the cache dir or
 * from the Helpers location. After each zip is unpacked a hidden marker named after it is written,
 * and the root .nomedia is written last, so a later start skips extraction only when everything
 * completed. onDestroy sets a flag that the extraction loops poll so they stop.
 */
package com.evsavex.installer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.buongiorno.wrapper.SuperStartActivity;
import com.buongiorno.wrapper.util.Utils;
import com.evsavex.installer.DownloadProgressInfo;
import com.evsavex.installer.Helpers;
import com.evsavex.installer.listeners.external.DEExternalAlarmReceiver;
import com.evsavex.installer.packages.XAPKFile;
import com.evsavex.neogeo.R;
import com.evsavex.utils.StringsLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Subclasses supply the file list, download type, views and game start. This base class decides
 * whether extraction is needed, runs it, and tracks external copy progress through
 * onReceiveResult.
 */
public abstract class DEInstallerActivity extends SuperStartActivity
	implements DEExternalAlarmReceiver.Receiver {

	/**
	 * Where the expansion zips are read from: Internal opens main.zip or patch.zip from the app's
	 * assets, External looks in the app cache dir, and Default goes through Helpers for the
	 * expansion file location. The subclass picks one in getDownloadType.
	 */
	public enum DownloadType {
		Default,
		External,
		Internal
	}

	private static final String	LOG_TAG = "DEInstallerActivity";
	/**
	 * Weight of the newest speed sample in the moving averages below. With 0.005, an average of
	 * 100 bytes/ms and a sample of 200 give 0.005*200 + 0.995*100 = 100.5, so single slow or fast
	 * chunks barely move the estimate.
	 */
	private static final float	SMOOTHING_FACTOR = 0.005f;

	/**
	 * The button to pause/resume the download. Swaps based on state.
	 */
	protected Button mPauseButton;

	protected TextView mStatusText;
	protected TextView mProgressFraction;
	protected TextView mProgressPercent;
	protected TextView mAverageSpeed;
	protected TextView mTimeRemaining;
	protected View mDashboard;
	protected View mCellMessage;
	protected ProgressBar mPB;
	protected Button mWiFiSettingsButton;
	protected Button mResumeOnCell;

	/** States for downloading **/
	private int mState;
	/**
	 * Paused flag shown on mPauseButton. onKeyDown swallows the back key while it is false.
	 */
	private boolean mStatePaused;

	/** Set when the running validation should stop **/
	private boolean mCancelValidation;

	/** Boolean for download validation state **/
	private boolean mDownloadValidated;

	/** Download type **/
	private static DownloadType DOWNLOAD__TYPE = DownloadType.Default;

	/** Error messages **/
	private static final String		ERROR__INIT						= "An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund.";
	/**
	 * Set to a message naming the entry when an extraction runs out of space. onPostExecute shows
	 * the no-space text whenever it is non-empty.
	 */
	private static String			ERROR__SPACE					= "";
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int		STORAGE_PERMISSION_REQUEST_CODE	= 1;

	/**
	 * Expansion files from getXAPKFiles, set in onCreate. Every check and extraction loop iterates
	 * over it, so it must be set before initializeDownload runs.
	 */
	private static XAPKFile[] xAPKS = null;
	/**
	 * Copy progress kept by onReceiveResult: bytes left, total bytes, smoothed speed, and an info
	 * object that is updated in place.
	 */
	private long extRemainingBytes;
	private long extTotalBytes;
	private float extAverageCopySpeed;
	private DownloadProgressInfo extProgressInfo;

	////////////////////////////////////////
	// STATIC instance and native library loading
	////////////////////////////////////////
	public static DEInstallerActivity	instance;
	/**
	 * Filled by loadStrings and read by getString.
	 */
	public static StringsLoader 		strings;

	static {
		// Loads the native Emulator library when the class is initialised. If it fails to load,
		// the process exits, through an error dialog when an instance is already set.
		try {
			System.loadLibrary("Emulator");
		}
		catch (UnsatisfiedLinkError ee) {
			Log.i("LOAD LIB", "FAILED LOADING LIB IN - INSTALLER ACTIVITY -" + ee);

			if(instance!=null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setMessage(ERROR__INIT)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								Utils.exit(0);
							}
						});

				builder.show();
			} else {
				Utils.exit(0);
			}
		}
	}

	/**
	 * Go through each of the Download state codes and give them the corresponding strings
	 *
	 * @param newState
	 */
	private void setState(int newState) {
		// Only a real change touches the status text. The text resource comes from Helpers for the
		// state code.
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setButtonPausedState(boolean paused) {
		// Keeps the flag in step with the label: paused shows Resume, running shows Pause.
		mStatePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume 
				: R.string.text_button_pause;

		mPauseButton.setText(stringResourceID);
	}

	public static boolean isSpaceAvailable(long length) {
		// A negative length means the size is unknown, and the check passes.
		if (length < 0)
			return true;

		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

		// Free space is free blocks times block size. For example, 1000 free blocks of 4096 bytes
		// give 4,096,000 bytes, so a request for 5,000,000 fails. The long getters exist only from
		// API 18.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (fs.getFreeBlocksLong() * fs.getBlockSizeLong() < length)
				return false;
		} else {
			// The cast makes the product a long, so large volumes don't wrap past the int range.
			if (fs.getFreeBlocks() * (long) fs.getBlockSize() < length)
				return false;
		}

		return true;
	}

	private static boolean isInsideGameDir(Context context, File file) throws IOException {
		// Canonical paths resolve '..' and symlinks. With base /x/files, an entry '../y' resolves
		// to /x/y and is rejected. Appending the separator keeps a sibling such as /x/files2 from
		// matching.
		String base = new File(getGameDir(context)).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Checks whether the APK Expansion files for the current download type
	 * have been delivered. Returns false if a required file is missing.
	 *
	 * A main file with a version code of 0 or less counts as missing.
	 */
	boolean expansionFilesDelivered() {
		// A patch file with no positive version is skipped in every branch.
		switch (DOWNLOAD__TYPE) {
			case Internal : {
				// For Internal, the asset of every file with a positive version must open.
				for (XAPKFile xf : xAPKS) {
					if (xf.mFileVersion <= 0) {
						if (xf.mIsMain)
							return false;
						continue;
					}

					try {
						// Opening the asset is enough to show it is packaged, so the stream is
						// closed straight away.
						InputStream fileStream = getAssets().open(xf.mIsMain ? "main.zip" : "patch.zip");
						if (fileStream != null) {
							fileStream.close();
						} else {
							return false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				return true;
			}

			case External :
				for (XAPKFile xf : xAPKS) {
					if (xf.mFileVersion <= 0) {
						if (xf.mIsMain)
							return false;
					} else {
						// External files are looked up only by name in the cache dir; their size
						// is not checked here.
						String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);

						File fileForNewFile = new File(getCacheDir(), fileName);

						if (!fileForNewFile.exists())
							return false;
					}
				}
				return true;
			
			default :
				for (XAPKFile xf : xAPKS) {
					if (xf.mFileVersion > 0) {
						String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
						// Default leaves the existence check, given the name and expected size, to
						// Helpers.
						boolean fileExists = Helpers.doesFileExist(this, fileName, xf.mFileSize, false);
						if (!fileExists)
							return false;
					} else if (xf.mIsMain) {
						return false;
					}
				}
				return true;
		}
	}

	/**
	 * Validates and extracts the expansion files in the background, then
	 * starts the game or shows an error.
	 */
	void validateXAPKZipFiles() {
		// doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it.
		// That is why the extract methods post their status text through runOnUiThread.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				// While extracting, the dashboard is shown and the cell message and pause button
				// are hidden.
				mDashboard.setVisibility(View.VISIBLE);
				mCellMessage.setVisibility(View.GONE);
				mPauseButton.setVisibility(View.GONE);

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {

				// Each branch extracts the files in list order and writes a marker after each file
				// that succeeds. It creates the root .nomedia only after all of them. Any failure
				// returns false before those steps, so isExtractionFinished stays false and the
				// next start runs extraction again.
				switch (DOWNLOAD__TYPE) {
					case Internal : {
						for (XAPKFile xf : xAPKS) {
							if (xf.mFileVersion <= 0)
								continue;
							
							// The assets come from the static instance set in onCreate. Without it
							// nothing can be opened.
							if(instance==null)
								return false;
							
							String fileName = Helpers.getExpansionAPKFileName(DEInstallerActivity.this, xf.mIsMain, xf.mFileVersion);
							String assetname = xf.mIsMain ? "main.zip" : "patch.zip";
							InputStream fileStream = null;
						
							try {
								fileStream = instance.getAssets().open(assetname);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							
							if(fileStream==null) {
								return false;
							}
							
							// Files with mDoExtract false are not unpacked, but they still get a
							// marker.
							boolean extracted = !xf.mDoExtract || extractAssetZipFile(assetname, fileStream);
							try { fileStream.close(); } catch (IOException e) { e.printStackTrace(); }
							if (!extracted)
								return false;
							
							extractFileFinished(fileName);
						}
						rootNoMedia();
							return true;
					}

					case External :
						for (XAPKFile xf : xAPKS) {
							// Files with version 0 are skipped. Every other file must exist in the
							// cache dir with exactly mFileSize bytes.
							if (xf.mFileVersion != 0) {
								String fileName = Helpers.getExpansionAPKFileName(DEInstallerActivity.this, xf.mIsMain, xf.mFileVersion);
								File fileForNewFile = new File(getCacheDir(), fileName);
								if (fileForNewFile.exists()) {
									if (fileForNewFile.length() == xf.mFileSize) {
										if(xf.mDoExtract)
											if(extractZipFile(fileForNewFile.getPath())==false)
												return false;
										extractFileFinished(fileForNewFile.getName());
									} else {
										return false;
									}
								} else {
									return false;
								}
							}
						}
						rootNoMedia();
						return true;
					default :
						for (XAPKFile xf : xAPKS) {
							if (xf.mFileVersion != 0) {
								String fileName = Helpers.getExpansionAPKFileName(DEInstallerActivity.this, xf.mIsMain, xf.mFileVersion);
								boolean fileExists = Helpers.doesFileExist(DEInstallerActivity.this, fileName, xf.mFileSize, false);
								if (fileExists) {
									// The path Helpers builds for the expansion name is what
									// extractZipFile opens.
									String fileLocation = Helpers.generateSaveFileName(DEInstallerActivity.this, fileName);
									if(xf.mDoExtract)
										if(extractZipFile(fileLocation)==false)
											return false;
									extractFileFinished(fileName);
								} else {
									return false;
								}
							}
						}
						rootNoMedia();
						return true;
				}
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On success, InstallerFinish deletes cached files, starts the game and closes
				// this activity.
				if (result) {
					InstallerFinish();
				} else {
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);

					// A non-empty ERROR__SPACE means an extraction stopped for lack of space.
					if (ERROR__SPACE.length() > 0)
						mStatusText.setText(R.string.install_no_space);
					else
						mStatusText.setText(R.string.text_validation_failed);

					mPauseButton.setVisibility(View.VISIBLE);
					// The pause button is reused as a cancel button that closes the activity and
					// exits the process.
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
							Utils.exit(0);
						}
					});
					mPauseButton.setText(android.R.string.cancel);
				}
				
				super.onPostExecute(result);
			}

			/**
			 * Unzip File, checking the CRC of each entry
			 * @param file path of the zip file
			 * @return false if the file could not be extracted
			 */
			protected boolean extractZipFile(String file) {
				// 256 << 10 is 262,144 bytes, the most read per step.
				final int BUFFER_SIZE = 256 << 10;

				byte data[] = new byte[BUFFER_SIZE];
				long totalBytes = 0;
				long remainingBytes = 0;
				long timeCheck = 0;
				float averageVerifySpeed = 0;
				boolean done = false;

				runOnUiThread(new Runnable() {
					public void run() {
						mStatusText.setText(R.string.text_verifying_download);
					}
				});

				try {
					// The game dir is created up front; mkdirs leaves an existing folder alone.
					new File(getGameDir(DEInstallerActivity.this)).mkdirs();

					// Entry sizes and CRCs come from the zip's directory, so they are known before
					// any data is read.
					ZipResourceFile ze = new ZipResourceFile(file);
					ZipResourceFile.ZipEntryRO[] entries = ze.getAllEntries();
					// The total is the sum of compressed sizes and is used only as the progress
					// scale.
					for (ZipResourceFile.ZipEntryRO entry : entries) totalBytes += entry.mCompressedLength;

					remainingBytes = totalBytes;

					for (ZipResourceFile.ZipEntryRO entry : entries) {
						// Entries whose CRC field is -1 are skipped entirely: they are neither
						// checked nor written.
						if (-1 != entry.mCRC32) {
							long length = entry.mUncompressedLength;
							CRC32 crc = new CRC32();
							DataInputStream dis = null;
							DataOutputStream dos = null;

							try {
								dis = new DataInputStream(ze.getInputStream(entry.mFileName));

								// Each entry is resolved against the game dir before anything is
								// written, so a name such as '../x' stops the whole extraction.
								if (!isInsideGameDir(DEInstallerActivity.this, new File(getGameDir(DEInstallerActivity.this) + entry.mFileName))) {
									Log.e("LVLDL", "Entry outside of game folder: " + entry.mFileName);
									return false;
								}

								// Parent folders are created for nested entries, each with its own
								// .nomedia. A slash at index 0 doesn't count, so a name like '/a'
								// gets no folder here.
								if (entry.mFileName.lastIndexOf('/') > 0) {
									String path = getGameDir(DEInstallerActivity.this) + entry.mFileName.substring(0, entry.mFileName.lastIndexOf('/'));
									File dir = new File(path);
									dir.mkdirs();

									File nomedia = new File(dir, ".nomedia");
									if (!nomedia.exists())
										nomedia.createNewFile();
								}

								String path = getGameDir(DEInstallerActivity.this) + entry.mFileName;
								File entryFile = new File(path);
								// Directory entries are only checked, nothing is written
								if (!entryFile.isDirectory()) {
									boolean created = entryFile.createNewFile();
									// A file that createNewFile just made is empty, so its length
									// is 0. The check therefore asks for the full uncompressed
									// size, for example 10 MB free for a 10 MB entry.
									long free = entry.mUncompressedLength;
									if (created) {
										long fileLength = entryFile.length();
										free -= fileLength;
									}

									if (free > 0 && !isSpaceAvailable(free)) {
										ERROR__SPACE = "Not enough space to unpack: " + entryFile.getName();
										Log.e("LVLDL", ERROR__SPACE);
										dis.close();
										return false;
									}

									// FileOutputStream truncates an existing file, so a rerun
									// overwrites earlier output.
									dos = new DataOutputStream(new FileOutputStream(entryFile));
								}

								timeCheck = SystemClock.uptimeMillis();
								// Remaining bytes drop by the whole entry before its data is read.
								remainingBytes -= entry.mCompressedLength;
								done = false;
								while (!done) {
									int validateBytes;

									// Example for an entry of 600,000 bytes: reads of 262,144,
									// 262,144 and 75,712 bytes, after which length is 0 and the
									// CRC over all bytes is compared with the header value. A
									// short stream makes readFully throw, which ends in the
									// IOException handler.
									if (length > 0) {
										validateBytes = (int) (length > BUFFER_SIZE ? BUFFER_SIZE : length);
										dis.readFully(data, 0, validateBytes);
										crc.update(data, 0, validateBytes);
										if (null != dos)
											dos.write(data, 0, validateBytes);
										length -= validateBytes;
									} else {
										// A mismatch fails the whole run.
										if (crc.getValue() != entry.mCRC32) {
											Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
											Log.e("LVLDL", "In file: " + entry.getZipFileName());

											dis.close();
											if (null != dos)
												dos.close();

											return false;
										} else {
											dis.close();
											if (null != dos)
												dos.close();

											break;
										}
									}

									long now = SystemClock.uptimeMillis();
									long sinceLast = now - timeCheck;
									// Speed is bytes per millisecond of uptime. A step that
									// finishes within the same millisecond gives no sample.
									if (sinceLast > 0) {
										float validateSpeed = (float) validateBytes / (float) sinceLast;
										if (0.0f != averageVerifySpeed) {
											// Exponential moving average
											averageVerifySpeed = SMOOTHING_FACTOR
													* validateSpeed
													+ (1.0f - SMOOTHING_FACTOR)
													* averageVerifySpeed;
										} else {
											averageVerifySpeed = validateSpeed;
										}
										// Bytes left divided by bytes per millisecond gives
										// milliseconds: 1,000,000 bytes at 100 bytes/ms is 10,000
										// ms.
										long timeRemaining = (long) (remainingBytes / averageVerifySpeed);
										publishProgress(new DownloadProgressInfo(
												totalBytes, totalBytes
														- remainingBytes,
												timeRemaining,
												averageVerifySpeed));
									}
									// Time is measured per step, so each sample covers one chunk.
									timeCheck = now;
									// onDestroy sets this flag. It is checked only after each
									// chunk, and a cancelled run returns false, so no marker is
									// written for the part it extracted.
									done = mCancelValidation;
								}

								if (done) {
									return false;
								}
							} catch (IOException e) {
								e.printStackTrace();
								return false;
							}
							finally {
								try {
									if (null != dis) { // If the ZIP file was
										// invalid then dis
										// will be null
										dis.close();
									}
									if (null != dos) {
										dos.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
									return false;
								}
							}
						}
					}
				} catch(IOException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			/**
			 * Unzips a zip file stored as a raw resource into the game folder.
			 *
			 * @param fileId of the raw resource to extract, 0 for none.
			 * @return false if the resource could not be extracted
			 */
			protected boolean extractRawZipFile(int fileId) {
				final int BYTE_COUNT = 256 << 10;
				long remainingBytes = 0;
				long timeCheck = 0;
				float averageVerifySpeed = 0;
				boolean done = false;
				long lastRead = 0;

				if(fileId==0)
					return false;

				InputStream resourceInRawDir = getResources().openRawResource(fileId);
				ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(resourceInRawDir));

				runOnUiThread(new Runnable() {
					public void run() {
						mStatusText.setText(R.string.text_verifying_download);
					}
				});

				try {
					// The descriptor is opened only to read the resource's byte length, which
					// becomes the progress total. It is closed at once.
					AssetFileDescriptor fd = getResources().openRawResourceFd(fileId);

					lastRead = remainingBytes = fd.getLength();
					fd.close();
					byte data[] = new byte[BYTE_COUNT];
					ZipEntry entry;
					DataOutputStream dos = null;

					try {
						String path = getGameDir(DEInstallerActivity.this);
						new File(path).mkdirs();

						// getNextEntry positions zipIs at the next entry's data. Reads through it
						// report end of stream at the end of that entry, which is what the
						// unknown-size branch below relies on.
						while ((entry = zipIs.getNextEntry()) != null) {
							long length = entry.getSize();
							dos = null;

							if (!isInsideGameDir(DEInstallerActivity.this, new File(getGameDir(DEInstallerActivity.this) + entry.getName()))) {
								Log.e("LVLDL", "Entry outside of game folder: " + entry.getName());
								return false;
							}

							if (entry.getName().lastIndexOf('/') > 0) {
								path = getGameDir(DEInstallerActivity.this) + entry.getName().substring(0, entry.getName().lastIndexOf('/'));
								File dir = new File(path);
								dir.mkdirs();

								File nomedia = new File(dir, ".nomedia");
								if (!nomedia.exists())
									nomedia.createNewFile();
							}

							path = getGameDir(DEInstallerActivity.this) + entry.getName();
							File entryFile = new File(path);
							// Directory entries are read but nothing is written
							if (!entryFile.isDirectory()) {
								boolean created = entryFile.createNewFile();
								// The raw and asset paths require twice the entry's declared size
								// to be free. If the local header carries no size, getSize() is
								// -1. No space check runs then, and the copy loop reads the entry
								// to its end.
								long free = length * 2;
								if (created) {
									long fileLength = entryFile.length();
									free -= fileLength;
								}

								if (free > 0 && !isSpaceAvailable(free)) {
									ERROR__SPACE = "Not enough space to unpack: " + entryFile.getName();
									Log.e("LVLDL", ERROR__SPACE);
									return false;
								}

								dos = new DataOutputStream(new FileOutputStream(entryFile));
							}

							timeCheck = SystemClock.uptimeMillis();
							remainingBytes -= entry.getCompressedSize();
							done = false;

							DataInputStream dis = new DataInputStream(zipIs);

							while (!done) {
								int validateBytes;
								// Without a size in the local header, as when the sizes follow
								// the data in a data descriptor, the entry is read to its end.
								if (length < 0 && (validateBytes = dis.read(data, 0, BYTE_COUNT)) >= 0) {
									if (null != dos)
										dos.write(data, 0, validateBytes);
								} else if (length > 0) {
									validateBytes = (int) (length > BYTE_COUNT ? BYTE_COUNT : length);
									dis.readFully(data, 0, validateBytes);

									if (null != dos)
										dos.write(data, 0, validateBytes);
									length -= validateBytes;
								} else {
									// Reached when a known size is used up, or when an
									// unknown-size entry hits end of stream. In that case read
									// returned -1, and since length is still negative the second
									// test fails too.
									if (null != dos) {
										dos.close();
									}
									break;
								}

								long now = SystemClock.uptimeMillis();
								long sinceLast = now - timeCheck;
								if (sinceLast > 0) {
									float validateSpeed = (float) validateBytes / (float) sinceLast;
									if (0.0f != averageVerifySpeed) {
										// Exponential moving average
										averageVerifySpeed = SMOOTHING_FACTOR
												* validateSpeed
												+ (1.0f - SMOOTHING_FACTOR)
												* averageVerifySpeed;
									} else {
										averageVerifySpeed = validateSpeed;
									}
									long timeRemaining = (long) (remainingBytes / averageVerifySpeed);

									// Progress uses the resource length as its total.
									publishProgress(new DownloadProgressInfo(
											lastRead,
											lastRead - remainingBytes,
											timeRemaining,
											averageVerifySpeed));
								}
								timeCheck = now;

								// Cancellation is checked after every chunk. The partial file is
								// closed and left on disk.
								done = mCancelValidation;
								if (done) {
									if (null != dos) {
										dos.close();
									}
									return false;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (null != dos) {
							dos.close();
						}
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					// Closes the raw resource too.
					try { zipIs.close(); } catch (IOException e) { e.printStackTrace(); }
				}

				return true;
			}

			/**
			 * Unzip File
			 * @param strFileName name of the asset
			 * @param fileStream opened stream of the asset
			 * @return false if the asset could not be extracted
			 */
			protected boolean extractAssetZipFile(String strFileName, InputStream fileStream) {
				final int BYTE_COUNT = 256 << 10;
				long remainingBytes = 0;
				long timeCheck = 0;
				float averageVerifySpeed = 0;
				boolean done = false;
				long lastRead = 0;

				if(fileStream==null)
					return false;

				ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fileStream));

				runOnUiThread(new Runnable() {
					public void run() {
						mStatusText.setText(R.string.text_verifying_download);
					}
				});

				try {
					// available() on the unread asset stream is taken as the total size for
					// progress.
					lastRead = remainingBytes = fileStream.available();
					byte data[] = new byte[BYTE_COUNT];
					ZipEntry entry;
					DataOutputStream dos = null;

					try {
						String path = getGameDir(DEInstallerActivity.this);
						new File(path).mkdirs();

						while ((entry = zipIs.getNextEntry()) != null) {
							long length = entry.getSize();
							dos = null;

							// Same containment check as in extractZipFile, made against the entry
							// name read from the local header.
							if (!isInsideGameDir(DEInstallerActivity.this, new File(getGameDir(DEInstallerActivity.this) + entry.getName()))) {
								Log.e("LVLDL", "Entry outside of game folder: " + entry.getName());
								return false;
							}

							if (entry.getName().lastIndexOf('/') > 0) {
								path = getGameDir(DEInstallerActivity.this) + entry.getName().substring(0, entry.getName().lastIndexOf('/'));
								File dir = new File(path);
								dir.mkdirs();

								File nomedia = new File(dir, ".nomedia");
								if (!nomedia.exists())
									nomedia.createNewFile();
							}

							path = getGameDir(DEInstallerActivity.this) + entry.getName();
							File entryFile = new File(path);
							// Directory entries are read but nothing is written
							if (!entryFile.isDirectory()) {
								boolean created = entryFile.createNewFile();
								// Twice the declared size must be free, for example 20 MB for a 10
								// MB entry. A size of -1 gives a negative amount, which skips the
								// check.
								long free = length * 2;
								if (created) {
									long fileLength = entryFile.length();
									free -= fileLength;
								}

								if (free > 0 && !isSpaceAvailable(free)) {
									ERROR__SPACE = "Not enough space to unpack: " + entryFile.getName();
									Log.e("LVLDL", ERROR__SPACE);
									return false;
								}

								dos = new DataOutputStream(new FileOutputStream(entryFile));
							}

							timeCheck = SystemClock.uptimeMillis();
							remainingBytes -= entry.getCompressedSize();
							done = false;

							DataInputStream dis = new DataInputStream(zipIs);

							while (!done) {
								int validateBytes;
								// Without a size in the local header, as when the sizes follow
								// the data in a data descriptor, the entry is read to its end.
								if (length < 0 && (validateBytes = dis.read(data, 0, BYTE_COUNT)) >= 0) {
									if (null != dos)
										dos.write(data, 0, validateBytes);
								} else if (length > 0) {
									validateBytes = (int) (length > BYTE_COUNT ? BYTE_COUNT : length);
									dis.readFully(data, 0, validateBytes);

									if (null != dos)
										dos.write(data, 0, validateBytes);
									length -= validateBytes;
								} else {
									if (null != dos) {
										dos.close();
									}
									break;
								}

								long now = SystemClock.uptimeMillis();
								long sinceLast = now - timeCheck;
								if (sinceLast > 0) {
									float validateSpeed = (float) validateBytes / (float) sinceLast;
									if (0.0f != averageVerifySpeed) {
										// Exponential moving average
										averageVerifySpeed = SMOOTHING_FACTOR
												* validateSpeed
												+ (1.0f - SMOOTHING_FACTOR)
												* averageVerifySpeed;
									} else {
										averageVerifySpeed = validateSpeed;
									}
									long timeRemaining = (long) (remainingBytes / averageVerifySpeed);

									publishProgress(new DownloadProgressInfo(
											lastRead,
											lastRead - remainingBytes,
											timeRemaining,
											averageVerifySpeed));
								}
								timeCheck = now;

								// The onDestroy flag stops extraction after the current chunk: the
								// output is closed and false is returned.
								done = mCancelValidation;
								if (done) {
									if (null != dos) {
										dos.close();
									}
									return false;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (null != dos) {
							dos.close();
						}
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			/**
			 * Creates the extraction marker file if it doesn't already exist
			 * @param file name of the extracted expansion file
			 * @return false if the marker could not be created
			 */
			protected boolean extractFileFinished(String file) {

				// Create empty file
				String path = getGameDir(DEInstallerActivity.this) + "." + file;
				// The marker is '.' plus the expansion file name in the game dir, the same path
				// isExtractionFinished tests. An existing marker is left as is.
				File doneFile = new File(path);

				if (!doneFile.exists()) {
					try {
						doneFile.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}

				return true;
			}

			/**
			 * Creates the root .nomedia file if it doesn't already exist
			 */
			protected void rootNoMedia() {
				// Create .nomedia if doesn't exists
				String path = getGameDir(DEInstallerActivity.this) + ".nomedia";
				// This file is created after all markers and is the last thing
				// isExtractionFinished checks, so its presence marks a finished run. A failure to
				// create it is only logged.
				File doneFile = new File(path);

				if (!doneFile.exists()) {
					try {
						doneFile.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// doInBackground does not read the Object argument.
		validationTask.execute(new Object());
	}

	/**
	 * createObject is not read. The validated flag is reset; when the data is already extracted
	 * the installer finishes at once, otherwise validateXAPKZipFiles extracts it and then finishes
	 * or shows the failure.
	 */
	public void initializeDownload(boolean createObject) {
		mDownloadValidated = false;
		if (isExtractionFinished()) {
			InstallerFinish();
		} else {
			initializeDownloadUI();
			validateXAPKZipFiles();
		}
	}

	/**
	 * Hooks the subclass supplies, among them the download type and file list read in onCreate,
	 * the game UI setup, and startGame, which is called once extraction is done.
	 */
	abstract protected DownloadType getDownloadType();
	abstract protected Class<?> getGPGSDownloaderServiceClass();
	abstract protected String getExternalDownloadURLForFileName(String fileName);
	abstract protected void initializeGameDownloadUI();
	abstract protected void startGame();
	abstract protected XAPKFile[] getXAPKFiles();

	private void initializeDownloadUI() {
		// The subclass must bind mPauseButton, mWiFiSettingsButton, mResumeOnCell and the other
		// views here, because the listeners below are set on them right after.
		initializeGameDownloadUI();

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling only flips the label and the flag that onKeyDown reads.
				setButtonPausedState(!mStatePaused);
			}
		});
		mPauseButton.setVisibility(View.GONE);

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		mResumeOnCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing to continue on cell data only hides the warning.
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request code restarts the flow, passing whether the first permission
		// was granted. An empty result counts as not granted, and other codes are ignored.
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_CODE:
				boolean granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				initializeDownload(granted);
				break;
			default:
				break;
		}
	}

	// Loading STRINGS
	public static void loadStrings(String filename) {
		try {
			// instance must already be set by onCreate, since its assets are opened here.
			InputStream is = instance.getAssets().open(filename);
			int size = is.available();

			// The buffer is one byte longer than the asset, and its last byte is set to 0 before
			// the buffer is handed to StringsLoader.
			byte[] buffer = new byte[size + 1];

			is.read(buffer);
			is.close();
			buffer[size] = 0;
			strings = new StringsLoader(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getString(String key) {
		// Before loadStrings succeeds, callers get a fixed error text rather than null.
		if (strings == null) {
			return "Error: Strings not loaded";
		} else {
			return strings.getString(key);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window flags and the no-title feature are set before super.onCreate, since a window
		// feature must be requested before content is added.
		WindowManager.LayoutParams attrs = super.getWindow().getAttributes();

		attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		this.getWindow().setAttributes(attrs);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// These three are set before initializeDownload, which reads the static instance, the type
		// and the file list.
		this.instance = this;
		DOWNLOAD__TYPE = getDownloadType();
		xAPKS = getXAPKFiles();
		mDownloadValidated = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			hideSystemUI(getWindow().getDecorView());

			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener
					(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Whenever the status bar comes back, immersive mode is applied again.
							if ((visibility& View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								hideSystemUI(decorView);
							}
						}
					});
		}

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The permission is not requested here
		}

		// Extraction starts here whatever the permission state.
		initializeDownload(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while not paused; mStatePaused changes only through the pause button.
		if (!mStatePaused && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus can bring the bars back, so they are hidden again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				hideSystemUI(this.getWindow().getDecorView());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a running extraction after its current chunk, through the flag the extract loops
		// poll.
		this.mCancelValidation = true;
		super.onDestroy();
	}

	//get the folder path for extracted game files
	protected static String getGameDir(Context context) {
		// Ends with a slash, so entry names and '.' markers append straight to it. For example,
		// package com.x gives <external storage>/Android/data/com.x/files/.
		return
		  Environment.getExternalStorageDirectory() +
		  "/Android/data/" +
		  context.getPackageName() +
		  "/files/";
	}

	// Remove cache of already used downloader files
	protected void deleteCacheFiles() {
		for (XAPKFile xf : xAPKS) {
			if (xf.mFileVersion != 0) {
				try {
					// Only the External type removes files, deleting by mFileName from the app
					// cache dir.
					switch (DOWNLOAD__TYPE) {
						case External : {
							new File(getCacheDir(), xf.mFileName).delete();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks that every expansion file has its extraction marker and that
	 * the root .nomedia file exists in the game folder.
	 */
	protected boolean isExtractionFinished() {
		boolean extracted = true;

		// Markers are checked only for files with a positive version. With no such files, only the
		// root .nomedia decides.
		for (XAPKFile xf : xAPKS) {
			if (xf.mFileVersion > 0) {
				String file = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
				File extractedFlag = new File(getGameDir(this) + "." + file);
				extracted &= extractedFlag.exists();
			}
		}

		File nomediaFlag = new File(getGameDir(this) + ".nomedia");
		if (extracted && nomediaFlag.exists())
			return true;
		else
			return false;
	}

	private void InstallerFinish() {
		// Cache files are removed before the game starts, and finish closes the installer
		// afterwards.
		deleteCacheFiles();
		startGame();
		finish();
	}

	private void hideSystemUI(View decorView) {
		// Set the sticky IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Codes 0, 1 and 2 mean error, started and progress; other codes are ignored. Started must
		// come first, since it creates extProgressInfo and sets the byte counts that progress
		// counts down.
		switch (resultCode) {
			// error
			case 0:
				Log.d("LVLDL", "STATUS_ERROR");
				break;

			// started
			case 1:
				Log.d("LVLDL", "STATUS_STARTED");
				extRemainingBytes = extTotalBytes = resultData.getLong("size");
				extAverageCopySpeed = 0.0f;
				extProgressInfo = new DownloadProgressInfo(extRemainingBytes, 0, 0, extAverageCopySpeed);
				break;

			// progress
			case 2:
				// Each update carries the bytes copied and the time they took. For example,
				// 524,288 bytes over 100 gives a sample of 5,242.88 bytes per time unit, and the
				// remaining time is bytes left divided by the smoothed speed.
				int bytesCopied = resultData.getInt("length");
				long timeCheck = resultData.getLong("time");
				long remainingBytes = extRemainingBytes - bytesCopied;
				extRemainingBytes = remainingBytes;
				float validateSpeed = (float) bytesCopied / (float) timeCheck;
				if (0.0f != extAverageCopySpeed) {
					// Exponential moving average
					extAverageCopySpeed = SMOOTHING_FACTOR * validateSpeed + (1.0f - SMOOTHING_FACTOR) * extAverageCopySpeed;
				} else {
					extAverageCopySpeed = validateSpeed;
				}
				long timeRemaining = (long) (remainingBytes / extAverageCopySpeed);
				// The shared info object is changed in place; this method does not redraw any
				// view.
				extProgressInfo.mOverallProgress = extTotalBytes - remainingBytes;
				extProgressInfo.mTimeRemaining = timeRemaining;
				extProgressInfo.mCurrentSpeed = extAverageCopySpeed;
				break;
		}
	}
}
