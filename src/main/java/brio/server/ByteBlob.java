/*
 * Contract for a byte source that reports its size and copies a given number of bytes into a
 * caller's buffer.
 */
package brio.server;

public interface ByteBlob
{
	public abstract int getSize();
	public abstract void readBytes(byte[] aBuffer, int aBytesToRead);
	
}
