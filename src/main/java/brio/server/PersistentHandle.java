/*
 * Addresses a spot in paged storage by page number and offset, with (0,0) meaning no object.
 * toInteger and fromInteger pack a handle into one int for use as a cache key. The stream methods
 * read and write it as four big-endian bytes.
 */
package brio.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PersistentHandle {
	private int m_pageNum = 0;
	private int m_pageOffset = 0;
	private static PersistentHandle s_nullHandle = new PersistentHandle(0, 0);

	public PersistentHandle(int pageNum, int pageOffset) {
		m_pageNum = pageNum;
		m_pageOffset = pageOffset;
	}

	/**
	 * The arithmetic shift keeps a negative page number. fromInteger(65536) gives page 1 offset 0,
	 * the inverse of toInteger.
	 */
	public static PersistentHandle fromInteger(int i) {
		return new PersistentHandle(i >> 16, i & 0xffff);
	}

	public static PersistentHandle getNullHandle() {
		return s_nullHandle;
	}

	public int getPageNumber() {
		return m_pageNum;
	}

	public int getPageOffset() {
		return m_pageOffset;
	}

	/**
	 * Compares values, not references, so a handle read from a stream can match a newly built one.
	 */
	public boolean isEqual(PersistentHandle h) {
		return (m_pageNum == h.getPageNumber() && m_pageOffset == h.getPageOffset());
	}

	public boolean isNull() {
		return isNull(this);
	}

	public static boolean isNull(PersistentHandle h) {
		if (h == null) {
			return true;
		} else {
			if (h.m_pageNum == 0 && h.m_pageOffset == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void readFromInputStream(InputStream inputStream)
			throws IOException {
		// The page is read as a signed short and the offset as unsigned, mirroring writeShort.
		// Offsets above 65535 do not survive the round trip.
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		m_pageNum = dataInputStream.readShort();
		m_pageOffset = dataInputStream.readUnsignedShort();
	}

	/**
	 * The offset must fit in 16 bits or it overlaps the page bits; page 1 offset 16 gives 65552.
	 */
	public int toInteger() {
		return (m_pageNum << 16) | m_pageOffset;
	}

	public void writeToOutputStream(OutputStream outputStream)
			throws IOException {
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		dataOutputStream.writeShort(m_pageNum);
		dataOutputStream.writeShort(m_pageOffset);
	}

}
