/*
 * Exercises ObjectSerialization and SimpleObjectSerialization, which write and read objects
 * through pages from MemoryPageBufferManager. Class setup writes a minimal translation bundle into
 * a temporary directory, sends temp files there, turns version checking off and creates an object
 * repository before any test runs. bytes() makes reproducible payloads, and blobOf() wraps an
 * array as a ByteBlob read front to back. The tests cover several messages sent back to back on
 * one socket with blobs of several pages, page numbering within a session, a record handle at a
 * high page offset, refusing to build a class that is no MemberAccessor, and a segment that
 * arrives in small reads.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryPageBufferManagerTest {

	@BeforeClass
	public static void setUpServerEnvironment() throws Exception {
		File dir = Files.createTempDirectory("ods").toFile();
		// The bundle holds only a CHARSET line, enough for the Translation built just below.
		FileWriter w = new FileWriter(new File(dir, "odsi18n_en.properties"));
		w.write("CHARSET=UTF-8\n");
		w.close();
		SystemEnvironment.setTranslationBundle(new Translation(dir + File.separator + "odsi18n", new Locale("en", "")));
		// Blobs read off the wire are saved as files in this directory, which is why the tests
		// read document contents back through file names.
		SystemEnvironment.setTempFileDirectory(dir.getPath());
		// Off, because the Requests written here carry no client version; QueryServiceJobsTest
		// shows that with checking on such a Request is refused with VersionMisMatchException.
		SystemEnvironment.setVersionCheck(false);
		new ObjectRepositoryImpl();
	}

	static byte[] bytes(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// The value wraps to a byte: with seed 1, i=0 gives 1, i=1 gives 32, and i=9 gives
			// 280, which is stored as 24.
			b[i] = (byte) (i * 31 + seed);
		}
		return b;
	}

	static ByteBlob blobOf(final byte[] data) {
		return new ByteBlob() {
			private int m_pos = 0;
			public int getSize() {
				return data.length;
			}
			// Copies n bytes from the current position and moves it forward, so a blob can be read
			// through only once; reading past the end throws from System.arraycopy.
			public void readBytes(byte[] buffer, int n) {
				System.arraycopy(data, m_pos, buffer, 0, n);
				m_pos += n;
			}
		};
	}

	/*
	 * A SimpleMessage, then a Message with a Request and a Result whose blob
	 * takes several pages (read as SlaveSocketHandler reads op 12 and its
	 * Message), then one with a JobSchedulerRequest and its two blobs, all back
	 * to back on one socket; the Result's blob is read only after the next
	 * message has been read.
	 */
	@Test(timeout = 30000)
	public void messagesWithBlobsCrossOneSocketBackToBack() throws Exception {
		// The result blob is three full pages plus 17 bytes, so it fills four pages and the last
		// one is partly filled.
		final byte[] doc = bytes(5000, 1), result = bytes(3 * MemoryPageBufferManager.getMaximumBufferSize() + 17, 2);
		final byte[] jobDoc = bytes(4096, 3), job = bytes(300, 4);
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Socket out = new Socket("127.0.0.1", server.getLocalPort());
		Socket in = server.accept();
		// Writing runs on its own thread while this thread reads, so neither side has to hold all
		// three messages' bytes in the socket at once.
		Thread writer = new Thread() {
			public void run() {
				try {
					ObjectSerialization s = new ObjectSerialization();
					s.setOutputStream(out.getOutputStream());
					SimpleMessage sm = new SimpleMessage();
					sm.m_opCode = SimpleMessage.REQUEST_ID;
					sm.m_intArg = 77;
					sm.m_strArg = "first";
					s.serialize(sm);

					Request request = new Request();
					request.setUsername("ann");
					request.setDocContents(blobOf(doc));
					Result r = new Result();
					r.setErrorCode(1001);
					r.setByteBlob(blobOf(result));
					Message m = new Message();
					m.setInterfaceName("QueryService");
					m.setMethodName("executeQuery");
					m.setArgument(request);
					m.setArgument(new UlongObject(9));
					m.setReturnValue(r);
					s.serialize(m);

					JobSchedulerRequest jsr = new JobSchedulerRequest();
					ObjectDescription d = new ObjectDescription();
					// Seven string fields, only the first set, then four ints 5 to 8, then the two
					// blobs; the reader finds int 8 at index 10 and the blobs' file names at
					// string fields 5 and 6.
					for (int i = 0; i < 7; i++) {
						d.setField(i == 0 ? "bob" : null);
					}
					for (int i = 0; i < 4; i++) {
						d.setField(i + 5);
					}
					d.setField(blobOf(jobDoc));
					d.setField(blobOf(job));
					jsr.setMembers(d);
					Message m2 = new Message();
					m2.setInterfaceName("JobSchedulerService");
					m2.setArgument(jsr);
					s.serialize(m2);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		writer.start();

		ObjectSerialization s = new ObjectSerialization();
		s.setInputStream(in.getInputStream());
		// Casting each deserialized object checks that the messages come back in the order they
		// were written.
		SimpleMessage sm = (SimpleMessage) s.deserialize();
		assertEquals(SimpleMessage.REQUEST_ID, sm.m_opCode);
		assertEquals(77, sm.m_intArg);
		assertEquals("first", sm.m_strArg);

		Message m = (Message) s.deserialize();
		assertEquals("QueryService", m.getInterfaceName());
		assertEquals("executeQuery", m.getMethodName());
		Request request = (Request) m.getArgument(0);
		assertEquals("ann", request.getUsername());
		// The document blob comes back as a file, named by getDocFileName, that holds the same
		// bytes.
		assertArrayEquals(doc, Files.readAllBytes(new File(request.getDocFileName()).toPath()));
		assertEquals(9, ((UlongObject) m.getArgument(1)).getValue());
		Result r = (Result) m.getReturnValue();
		// The Result's multi-page blob is deliberately left unread until after the next message.
		assertEquals(1001, r.getErrorCode());

		// a new reader on the same socket, as the serializer caches the objects it has read
		s = new ObjectSerialization();
		s.setInputStream(in.getInputStream());
		Message m2 = (Message) s.deserialize();
		assertEquals("JobSchedulerService", m2.getInterfaceName());
		ObjectDescription d = ((JobSchedulerRequest) m2.getArgument(0)).getMembers();
		assertEquals("bob", d.getString(0));
		assertEquals(8, d.getInt(10));
		assertArrayEquals(jobDoc, Files.readAllBytes(new File(d.getString(5)).toPath()));
		assertArrayEquals(job, Files.readAllBytes(new File(d.getString(6)).toPath()));

		// Reading the blob only now shows it still yields all of its bytes after another message
		// has been read from the same socket.
		assertArrayEquals(result, OdsCluster.bytes(r.getByteBlob()));
		// Joined after all reads, because the writer cannot finish until the reader has taken its
		// bytes.
		writer.join();
		out.close();
		in.close();
		server.close();
	}

	@Test
	public void aSessionOpensOnceAndHandsOutRecordsFromOne() throws Exception {
		MemoryAllocationSession session = new MemoryPageBufferManager().newSession();
		session.open(new java.io.ByteArrayOutputStream());
		// Pages are numbered from 1 after open and go up by one with each allocation.
		assertEquals(1, session.allocateMemory(10).getPageNumber());
		assertEquals(2, session.allocateMemory(10).getPageNumber());
		try {
			session.open(new java.io.ByteArrayOutputStream());
			// Reached only if the second open did not throw, which fails the test.
			assertTrue(false);
		}
		catch (SessionAlreadyOpenException e) {
		}
	}

	/*
	 * A record at a page offset of 32768 or more, as the wire format allows, is
	 * found by the handle that refers to it.
	 */
	@Test
	public void aRecordAtAHighPageOffsetIsFound() throws Exception {
		Message m = new Message();
		m.setReturnValue(new UlongObject(5));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectSerialization s = new ObjectSerialization();
		s.setOutputStream(out);
		s.serialize(m);
		// the handle (2,0) of the return value, in its record and in the Message's field, becomes (2,0x8000)
		byte[] b = out.toByteArray();
		// Each match of 00 02 00 00 gets its third byte set to 0x80, so offset 0 becomes 0x8000
		// (32768) both in the record and in every reference to it.
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 2 && b[i + 2] == 0 && b[i + 3] == 0) {
				b[i + 2] = (byte) 0x80;
			}
		}
		s = new ObjectSerialization();
		s.setInputStream(new ByteArrayInputStream(b));
		assertEquals(5, ((UlongObject) ((Message) s.deserialize()).getReturnValue()).getValue());
	}

	/**
	 * Set only by NotAMessage's constructor, so it stays false as long as neither deserializer
	 * builds one.
	 */
	static boolean s_constructed = false;

	public static class NotAMessage {
		public NotAMessage() {
			s_constructed = true;
		}
	}

	/*
	 * Neither serializer constructs a class named in a message that is no
	 * MemberAccessor.
	 */
	@Test
	public void aClassThatIsNoMessageIsNotConstructed() throws Exception {
		// Written in slash form, the form the class name takes in the message.
		String name = NotAMessage.class.getName().replace('.', '/');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryAllocationSession session = new MemoryPageBufferManager().newSession();
		session.open(out);
		// The record names the class with an empty ObjectDescription, so reading it would need
		// that class.
		BasicTypeSerialization base = new BasicTypeSerialization(session);
		base.allocateMemory(name, new ObjectDescription());
		base.write(name);
		base.flush();
		session.close();
		ObjectSerialization s = new ObjectSerialization();
		s.setInputStream(new ByteArrayInputStream(out.toByteArray()));
		// A ClassCastException is allowed because the object read is no Message; the test only
		// checks that the constructor never ran.
		try {
			s.deserialize();
		}
		catch (ClassCastException e) {
		}
		assertFalse(s_constructed);

		// SimpleObjectSerialization: the segment header, the object size and the class name
		out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// Counts the bytes after the header fields, e.g. a 51-character name gives 4+1+4+51+1 =
		// 61, and the object size written next is 61-4 = 57.
		int segment = 4 + 1 + 4 + name.length() + 1;
		d.writeShort(1); d.writeShort(segment); d.writeShort(0); d.writeShort(segment); d.writeByte(1);
		d.writeInt(segment - 4); d.writeByte(6); d.writeInt(name.length() + 1); d.writeBytes(name); d.writeByte(0);
		SimpleObjectSerialization simple = new SimpleObjectSerialization();
		simple.setInputStream(new ByteArrayInputStream(out.toByteArray()));
		try {
			simple.deserialize();
		}
		catch (ClassCastException e) {
		}
		assertFalse(s_constructed);
	}

	/*
	 * SimpleObjectSerialization reads a segment that arrives in several chunks,
	 * as a socket may deliver it.
	 */
	@Test
	public void aSimpleSegmentArrivingInChunksIsReadWhole() throws Exception {
		SimpleMessage sm = new SimpleMessage();
		sm.m_opCode = SimpleMessage.IS_ALIVE;
		sm.m_intArg = 7001;
		sm.m_strArg = "ODSJRE_1";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SimpleObjectSerialization s = new SimpleObjectSerialization();
		s.setOutputStream(out);
		// The same serializer is then pointed at a new input to read back what it wrote.
		s.serialize(sm);
		// Hands out at most 8 bytes per read, so deserialize has to keep reading until the whole
		// segment is in.
		s.setInputStream(new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 8));
			}
		});
		SimpleMessage read = (SimpleMessage) s.deserialize();
		assertEquals(SimpleMessage.IS_ALIVE, read.m_opCode);
		assertEquals(7001, read.m_intArg);
		assertEquals("ODSJRE_1", read.m_strArg);
	}
}
