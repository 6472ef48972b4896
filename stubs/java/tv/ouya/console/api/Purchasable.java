package tv.ouya.console.api;

/**
 * Stand-in for a product to buy in the OUYA store, by its identifier.
 */
public class Purchasable
{
	private final String mIdentifier;

	public Purchasable(String identifier)
	{
		mIdentifier = identifier;
	}
}
