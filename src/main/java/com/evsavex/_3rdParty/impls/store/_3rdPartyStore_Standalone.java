/*
 * Store with no backend. Its constructor sets the tag and the STANDALONE ID, so the base init()
 * keeps it enabled. It is usable whenever enabled and linked. More-games, rate, achievements and
 * leaderboards only show a toast, and contact and validate do nothing.
 */
package com.evsavex._3rdParty.impls.store;

import com.evsavex._3rdParty._3rdPartyStore;

public class _3rdPartyStore_Standalone extends _3rdPartyStore
{
	// Constructor
	public _3rdPartyStore_Standalone()
	{
		LOG_TAG = "Standalone";
		// A value other than __NONE__ is required, or _3rdPartyStore.init() disables the store.
		mStoreID = StoreID.STANDALONE;
	}

	protected void _Enable()
	{
	}
	protected void _Init(int param)
	{
	}
	protected boolean _Usable()
	{
		return true;
	}

	public void validate()
	{
	}

	@Override
	public void gotoMoreGames()
	{
		notifyMSG("<More Games> isn't available\nin Standalone version");
	}

	@Override
	public void gotoContact()
	{
	}

	@Override
	public void gotoRateThisApp()
	{
		notifyMSG("<Rate this app> isn't available\nin Standalone version");
	}


	@Override
	public boolean showAchievements()
	{
		notifyMSG("<Achievements> aren't available\nin Standalone version");
		// This bypasses the base usable() and connection checks. The toast appears whenever an
		// activity is linked, and the result is always false.
		return false;
	}

	@Override
	public boolean showLeaderboards()
	{
		notifyMSG("<Leaderboards> aren't available\nin Standalone version");
		return false;
	}
}
