package tv.ouya.console.api;

/**
 * Stand-in for a purchase receipt from the OUYA store, by its identifier.
 */
public class Receipt
{
	private final String mIdentifier;

	public Receipt(String identifier)
	{
		mIdentifier = identifier;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}
}
