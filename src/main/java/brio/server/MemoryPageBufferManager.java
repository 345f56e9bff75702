package brio.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Hands out the memory allocation sessions through which ObjectSerialization
 * writes and reads the records of one message.
 *
 * A message travels as its records, the root record (1,0) first and the others
 * in the order they were flushed, each as its PersistentHandle, an int length
 * and the bytes; the null handle (0,0) marks the end of the message.
 */
class MemoryPageBufferManager {

	// bytes per ByteBlob data page
	private static final int MAXIMUM_BUFFER_SIZE = 4096;

	public MemoryPageBufferManager() {
	}

	public static int getMaximumBufferSize() {
		return MAXIMUM_BUFFER_SIZE;
	}

	public MemoryAllocationSession newSession() {
		return new MemoryPageSession();
	}

	/*
	 * One record of a message: its handle and its bytes.
	 */
	static class Record {
		public PersistentHandle m_handle = null;
		public ByteArrayOutputStream m_outputStream = null;
		public byte[] m_bytes = null;
		public boolean m_handedOut = false;
		// place in the message's record order, -1 until flushed or read
		public int m_index = -1;
	}

	/*
	 * The session of one message. Written records stay in memory until
	 * close() sends them; read records are kept until they are released, so
	 * that a ByteBlob can still be read after close().
	 */
	static class MemoryPageSession implements MemoryAllocationSession {
		private boolean m_isOpen = false;
		private OutputStream m_outputStream = null;
		private DataInputStream m_inputStream = null;
		private boolean m_endOfMessage = false;
		private int m_nextPageNum = 1;
		private int m_nextRecord = 0;
		private PersistentHandle m_bootstrapHandle = null;
		// written records by handle; read records in stream order
		private Hashtable m_records = new Hashtable();
		private Vector m_recordOrder = new Vector();
		private Hashtable m_openInputStreams = new Hashtable();

		public synchronized PersistentHandle getBootstrapHandle() {
			return m_bootstrapHandle;
		}

		public synchronized void setBootstrapHandle(PersistentHandle ph) {
			m_bootstrapHandle = ph;
		}

		public synchronized void open(OutputStream out) throws SessionAlreadyOpenException {
			checkNotOpen();
			m_outputStream = out;
		}

		public synchronized void open(InputStream in) throws SessionAlreadyOpenException {
			checkNotOpen();
			m_inputStream = new DataInputStream(in);
		}

		private void checkNotOpen() throws SessionAlreadyOpenException {
			if (m_isOpen) {
				throw new SessionAlreadyOpenException();
			}
			m_isOpen = true;
		}

		public synchronized void release(OutputStream out) {
			// written records are needed until close() sends them
		}

		public synchronized void release(InputStream in) {
			Record record = (Record) m_openInputStreams.remove(in);
			if (record != null) {
				record.m_bytes = null;
			}
		}

		public synchronized void close() {
			try {
				if (m_outputStream != null) {
					writeMessage();
				}
				else if (m_inputStream != null) {
					// read the rest of the message, so the stream is left at the next one
					while (readRecord()) {
					}
				}
			}
			catch (IOException e) {
				Log.logException("Can't transfer message", e);
			}
		}

		private void writeMessage() throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(message);
			Record root = (Record) m_records.get(new Integer(new PersistentHandle(1, 0).toInteger()));
			if (root != null && root.m_index >= 0) {
				writeRecord(dataOutputStream, root);
			}
			for (int x = 0; x < m_recordOrder.size(); x++) {
				Record record = (Record) m_recordOrder.elementAt(x);
				if (record != root) {
					writeRecord(dataOutputStream, record);
				}
			}
			PersistentHandle.getNullHandle().writeToOutputStream(dataOutputStream);
			dataOutputStream.flush();
			message.writeTo(m_outputStream);
			m_outputStream.flush();
		}

		private void writeRecord(DataOutputStream out, Record record) throws IOException {
			record.m_handle.writeToOutputStream(out);
			out.writeInt(record.m_outputStream.size());
			record.m_outputStream.writeTo(out);
		}

		public synchronized PersistentHandle allocateMemory(int bytesToAlloc) {
			Record record = new Record();
			record.m_handle = new PersistentHandle(m_nextPageNum++, 0);
			record.m_outputStream = new ByteArrayOutputStream(bytesToAlloc);
			m_records.put(new Integer(record.m_handle.toInteger()), record);
			return record.m_handle;
		}

		public synchronized InputStream convertHandleToInputStream(PersistentHandle ph) throws IOException {
			Record record = (Record) m_records.get(new Integer(ph.toInteger()));
			while (record == null && readRecord()) {
				record = (Record) m_records.get(new Integer(ph.toInteger()));
			}
			if (record == null || record.m_bytes == null) {
				throw new EOFException();
			}
			return handOut(record);
		}

		public synchronized OutputStream convertHandleToOutputStream(PersistentHandle ph) throws IOException {
			Record record = (Record) m_records.get(new Integer(ph.toInteger()));
			if (record == null) {
				throw new IOException();
			}
			return record.m_outputStream;
		}

		/*
		 * The next record in stream order, from the last one handed out, that
		 * no call has handed out yet; null at the end of the message.
		 */
		public synchronized PersistentHandle readBytesFromInputStream() throws IOException {
			int x = m_nextRecord;
			while (x < m_recordOrder.size() || readRecord()) {
				Record record = (Record) m_recordOrder.elementAt(x++);
				if (!record.m_handedOut) {
					handOut(record);
					return record.m_handle;
				}
			}
			return null;
		}

		public synchronized void flush(PersistentHandle ph) throws IOException {
			Record record = (Record) m_records.get(new Integer(ph.toInteger()));
			if (record == null) {
				throw new IOException();
			}
			if (record.m_index < 0) {
				record.m_index = m_recordOrder.size();
				m_recordOrder.addElement(record);
			}
		}

		private InputStream handOut(Record record) {
			record.m_handedOut = true;
			m_nextRecord = record.m_index + 1;
			InputStream in = new ByteArrayInputStream(record.m_bytes);
			m_openInputStreams.put(in, record);
			return in;
		}

		/*
		 * Reads one record of this message; false at its end mark or at the
		 * end of the stream.
		 */
		private boolean readRecord() throws IOException {
			if (m_inputStream == null || m_endOfMessage) {
				return false;
			}
			try {
				Record record = new Record();
				record.m_handle = new PersistentHandle(0, 0);
				record.m_handle.readFromInputStream(m_inputStream);
				if (record.m_handle.isNull()) {
					m_endOfMessage = true;
					return false;
				}
				record.m_bytes = new byte[m_inputStream.readInt()];
				m_inputStream.readFully(record.m_bytes);
				m_records.put(new Integer(record.m_handle.toInteger()), record);
				record.m_index = m_recordOrder.size();
				m_recordOrder.addElement(record);
				return true;
			}
			catch (EOFException e) {
				m_endOfMessage = true;
				return false;
			}
		}
	}
}
