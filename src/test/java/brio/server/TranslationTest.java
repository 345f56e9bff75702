package brio.server;

import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslationTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * A locale without its messages file fails where the bundle is loaded.
	 */
	@Test(expected = MissingResourceException.class)
	public void missingMessagesFileFailsWhenLoaded()
	{
		new Translation(new File(m_folder.getRoot(), "odsi18n").getPath(), new Locale("en", ""));
	}
}
