package tv.ouya.console.api;

/**
 * Stand-in for a product on sale in the OUYA store, by its identifier.
 */
public class Product
{
	private final String mIdentifier;

	public Product(String identifier)
	{
		mIdentifier = identifier;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}
}
