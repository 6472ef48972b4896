package tv.ouya.console.api;

/**
 * Stand-in for a purchase receipt from the OUYA store. Only the store hands receipts out, and no
 * store is here.
 */
public abstract class Receipt
{
	public abstract String getIdentifier();
}
