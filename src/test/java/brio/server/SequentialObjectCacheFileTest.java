/*
 * Checks SequentialObjectCacheFile against a file in a temporary folder: objects written with
 * writeObject come back from readObject in the same order, and close deletes the file.
 */
package brio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequentialObjectCacheFileTest
{
	/**
	 * JUnit makes a new folder for each test and removes it afterwards, so the two tests never
	 * share a cache file.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void closeRemovesTheScratchFile() throws Exception
	{
		File file = new File(m_folder.getRoot(), "cache");
		SequentialObjectCacheFile cache = new SequentialObjectCacheFile(file);
		cache.writeObject("first");
		cache.close();
		assertFalse(file.exists());
	}

	@Test
	public void readsRowsInWriteOrder() throws Exception
	{
		SequentialObjectCacheFile cache = new SequentialObjectCacheFile(new File(m_folder.getRoot(), "cache"));
		cache.writeObject("first");
		cache.writeObject("second");
		// Reading begins at the first row right after the writes, with no call in between.
		assertEquals("first", cache.readObject());
		assertEquals("second", cache.readObject());
		cache.close();
	}
}
