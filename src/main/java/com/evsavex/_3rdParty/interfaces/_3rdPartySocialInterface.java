package com.evsavex._3rdParty.interfaces;

/**
 * Social calls: connection, achievements, leaderboards and the dashboard. Each returns whether
 * the call went through.
 */
public interface _3rdPartySocialInterface
{
	public boolean connect();
	public boolean isConnected();
	public boolean disconnect();
	public boolean isSignedOut();
	public boolean postAchievement(String name, boolean increment);
	public boolean loadAchievements();
	public boolean showAchievements();
	public boolean postScore(String name, int score);
	public boolean showLeaderboards();
	public boolean showDashboard();
}
