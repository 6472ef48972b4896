package tv.ouya.console.api;

/**
 * Plain stand-in for the OUYA store's billing service: nothing is bought through it.
 */
public class OuyaFacade
{
	public void shutdown()
	{
	}
}
