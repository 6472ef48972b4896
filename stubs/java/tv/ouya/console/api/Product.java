package tv.ouya.console.api;

/**
 * Stand-in for a product on sale in the OUYA store. Only the store hands products out, and no
 * store is here.
 */
public abstract class Product
{
	public abstract String getIdentifier();
}
