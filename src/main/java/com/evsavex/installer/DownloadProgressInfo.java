package com.evsavex.installer;

/**
 * Progress of a download or an extraction: bytes in all, bytes done, time remaining and the
 * current speed.
 */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
