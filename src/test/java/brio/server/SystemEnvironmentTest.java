package brio.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemEnvironmentTest
{
	/**
	 * A debug flag is read up to the next space or tab, whichever comes first or is there.
	 */
	@Test
	public void debugFlagEndsAtTheNextSpaceOrTab()
	{
		try
		{
			SystemEnvironment.setDebugString("KEEP\tTRACE LOG");
			assertEquals("TRACE", SystemEnvironment.debugFlag("TRACE"));
			assertEquals("KEEP", SystemEnvironment.debugFlag("KEEP"));
		}
		finally
		{
			SystemEnvironment.setDebugString(null);
		}
	}
}
