/*
 * Starts FTPServer in a JVM of its own on a copy of the installation and exercises
 * ServerFileDirectory over the network: a download, a refused path outside the documents
 * directory, an upload, a delete, and a save that cannot complete. The server's port is found by
 * briefly binding a socket on port 0. The JVM runs with the copy's temp directory as its working
 * directory. The finally block kills the process and deletes the copy even when an assertion
 * fails.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * J5: FTPServer.main installDir lang port, a JVM of its own, serves ServerFileDirectory on its port:
 * a client downloads, uploads and deletes documents in a directory it names.
 */
public class FTPServerTest
{
	@Test(timeout = 120000)
	public void servesFileDirectoryOnItsPort() throws Exception
	{
		// A repository is created only when none exists yet in this JVM; otherwise the existing
		// one is kept.
		if (ObjectRepositoryImpl.getObjectRepository() == null)
			new ObjectRepositoryImpl();
		File directory = Files.createTempDirectory("ftp").toFile();
		Process server = null;
		try
		{
			Path source = new File("install").toPath();
			try (Stream<Path> paths = Files.walk(source))
			{
				// Files.walk yields each directory before its contents, so a directory is copied
				// as an empty directory before the files inside it.
				for (Path path : (Iterable<Path>)paths::iterator)
					Files.copy(path, directory.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
			SystemEnvironment.setTranslationBundle(new Translation(new File(directory, "messages/odsi18n").getPath(), new Locale("en")));
			int port;
			// Port 0 lets the system pick a free port. The socket is closed again before the
			// server starts, so the server can bind that port.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(OdsCluster.HOST)))
			{
				port = socket.getLocalPort();
			}
			server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "brio.server.FTPServer", directory.getAbsolutePath(), "en", Integer.toString(port))
				.directory(new File(directory, "temp")).redirectErrorStream(true).redirectOutput(new File(directory, "ftp.out")).start();

			String documents = new File(directory, "documents").getAbsolutePath();
			Result result = null;
			// Polls every 200 ms for up to 60 s while the server starts. A null reply means no
			// answer yet; if none ever comes, bytes() fails on the null result.
			for (long deadline = System.currentTimeMillis() + 60000; result == null && System.currentTimeMillis() < deadline; Thread.sleep(200))
				result = (Result)call(port, "getFileFromDocumentDirectory", documents, "Sales.bqy");
			assertArrayEquals(Files.readAllBytes(new File(documents, "Sales.bqy").toPath()), bytes(result));
			// A name that climbs out of the named directory is answered with error code 1001
			// rather than the file.
			assertEquals(1001, ((Result)call(port, "getFileFromDocumentDirectory", documents, "../ODS.ini")).getErrorCode());

			File upload = new File(directory, "upload.tmp");
			Files.writeString(upload.toPath(), "#BRIF BIN001\ndescription=New\n");
			// The upload has a temporary file name; setOriginalFileName gives the name it is
			// stored under in the documents directory.
			ODSFile file = new ODSFile(upload.getPath());
			file.setOriginalFileName("New.bqy");
			assertTrue(((Result)call(port, "saveFileToDocumentDirectory", documents, file)).getBooleanValue());
			assertArrayEquals(Files.readAllBytes(upload.toPath()), bytes((Result)call(port, "getFileFromDocumentDirectory", documents, "New.bqy")));

			assertTrue(((Result)call(port, "deleteFileFromDocDirectory", documents, "New.bqy")).getBooleanValue());
			assertFalse(new File(documents, "New.bqy").exists());

			// a save that can neither rename nor copy keeps the upload where the server received it
			// (its temp directory "..", the installation)
			new File(documents, "Locked.bqy").mkdir();
			// A directory called Locked.bqy occupies the target name, so the save returns false.
			// Exactly one ODS_ file must then sit in the installation root, holding the uploaded
			// bytes.
			file.setOriginalFileName("Locked.bqy");
			assertFalse(((Result)call(port, "saveFileToDocumentDirectory", documents, file)).getBooleanValue());
			File[] kept = directory.listFiles((parent, name) -> name.startsWith("ODS_"));
			assertEquals(1, kept.length);
			assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(kept[0].toPath()));
		}
		finally
		{
			if (server != null)
				server.destroyForcibly().waitFor();
			try (Stream<Path> paths = Files.walk(directory.toPath()))
			{
				// Reverse order puts children before their parents, so each directory is already
				// empty when it is deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/**
	 * Fails the test unless the call reported success, then returns the blob's bytes.
	 */
	private static byte[] bytes(Result result)
	{
		assertTrue(result.getBooleanValue());
		return OdsCluster.bytes(result.getByteBlob());
	}

	private static Object call(int port, String methodName, Object... arguments)
	{
		return OdsCluster.returned(OdsCluster.HOST, port, "ServerFileDirectory", methodName, arguments);
	}
}
