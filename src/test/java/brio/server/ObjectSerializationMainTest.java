/*
 * Runs ObjectSerialization's main as a separate JVM whose working directory holds a messages
 * folder with a one-line bundle and a file, named by a fixed literal, that holds a serialized
 * login Message. The test checks that the printed output begins with the Message's default
 * toString.
 */
package brio.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class ObjectSerializationMainTest {

	/*
	 * J6: main decodes the captured message file it names, from the working
	 * directory that holds the messages folder, and prints the message.
	 */
	@Test(timeout = 60000)
	public void mainDecodesTheCapturedMessageFile() throws Exception {
		File dir = Files.createTempDirectory("ods").toFile();
		new File(dir, "messages").mkdir();
		FileWriter w = new FileWriter(new File(dir, "messages" + File.separator + "odsi18n_en.properties"));
		w.write("CHARSET=UTF-8\n");
		w.close();
		SystemEnvironment.setTranslationBundle(new Translation(dir + File.separator + "messages" + File.separator + "odsi18n", new Locale("en", "")));
		// The repository is created before serializing, as the other tests here also do.
		new ObjectRepositoryImpl();
		// Where '/' is the separator, the backslashed name is a single file inside dir, so a run
		// started in dir finds it by that relative name.
		FileOutputStream out = new FileOutputStream(new File(dir, "d:\\temp\\bq9"));
		Message m = new Message();
		m.setInterfaceName("QueryService");
		m.setMethodName("login");
		m.setArgument(new UlongObject(3));
		ObjectSerialization s = new ObjectSerialization();
		s.setOutputStream(out);
		s.serialize(m);
		out.close();

		// Uses this JVM's java and class path with no arguments, and merges stderr into stdout so
		// errors also show in the check.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "brio.server.ObjectSerialization").directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full output pipe.
		String printed = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// The printed text is the assertion message, so a failure shows what main wrote.
		assertTrue(printed, printed.startsWith("brio.server.Message@"));
	}
}
