package brio.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * This interface provide the glue between an OutputStream and the 
 * persistent buffer when write to stdout in ANSI C case. The 
 * 'convertHandleToOutputStream' and 'flush' methods in this interface
 * are for this purpose.
 *
 * This interface also provide the glue between an inputStream and
 * the persistent buffer when ESS need to read from stdin in ANSI C
 * case. The methods 'readBytesFromInputStream' and 'convertHandleToInputStream'
 * are for this purpose.
 *
 * In addition, this interface is used for JVM<->ANSI C style RPC usage.
 *
 * This interface serves as an integral part of the plug-in
 * architecture for ESS. It serves a the only interface that 
 * need to be implemented by the client for ESS to function
 * OK.
 *
 * Before and after each ESS entry calls, a new session will
 * be created and destroyed correspondingly.
 */
interface MemoryAllocationSession {

  /** 
   * Session bootstrap callback method.
   * Get the bootstrap PersistentHandle that represents the
   * entry point of the RPC, the Agent/EIF implementation
   * will look for the class/method specified the bootstrap
   * handle contains.
   * 
   */
  PersistentHandle getBootstrapHandle() throws InvalidAccessModeException;
  
  /** 
   * Session bootstrap callback method.
   * Set the bootstrap PersistentHandle for the JVM related RPC
   * to be performed, the Agent/EIF implementation will execute
   * the class/method specified in the bootstrap handle and then
   * signal back to the JVM.
   * 
   */
  void setBootstrapHandle(PersistentHandle ph) throws InvalidAccessModeException;


  /**
   * Open with an OutputStream.
   *
   * This method must be called if the intended OutputStream output
   * device is other than the default (i.e., thru mmap to the persistent
   * cache).
   *
   */
  void open(OutputStream out) throws SessionAlreadyOpenException;

  /**
   * Open with an InputStream.
   *
   * This method must be called if the intended InputStream input device
   * is other than the default (i.e., stdin thru persistent store). 
   *
   */
  void open(InputStream in) throws SessionAlreadyOpenException;

  /**
   * Release the corresponding OutputStream.
   *
   * This method is called on PersistentStore.close() or ByteBlob.close().
   * 
   */
  void release(OutputStream out);

  /**
   * Release the corresponding InputStream.
   *
   * This method is called on PersistentStore.close() or ByteBlob.close().
   *
   */
  void release(InputStream in);
  
  /**
   * Standby notification/shutdown signal.
   *
   * Close the session before the JVM shuts down.
   *
   */
  void close();
    
  /**
   * Memory allocation callback method.
   *
   * Allocate a memory buffer within the persistent store for the JVM.
   *
   * 
   */
  PersistentHandle allocateMemory(int bytesToAlloc) 
         throws IOException, OutOfBufferSpaceException, InvalidAccessModeException; 
  
  /**
   * Memory convertion callback method.
   *
   * Convert a PersistentHandle to InputStream so that the JVM can access the 
   * underlying memory buffers in binary format. Otherwise throw a OutOfMemoryError.
   *
   * 
   */
  InputStream convertHandleToInputStream(PersistentHandle ph) 
         throws IOException, OutOfBufferSpaceException, InvalidAccessModeException;  
  
  /**
   * Memory convertion callback method.
   *
   * Convert a PersistentHandle to OutputStream so that the JVM can write
   * to the underlying memory buffers in binary format. Otherwise throw a
   * OutOfMemoryError.
   *
   * 
   */
  OutputStream convertHandleToOutputStream(PersistentHandle ph) throws IOException, 
    InvalidAccessModeException;
  
  /**
   * Stdin callback method.
   * Read data from the standard I/O stream into the persistent buffer.
   * @return The <code>PersistentHandle</code> representing the persistent
   *         buffer being used to write data into or <code>null</code> upon an EOF condition. 
   * 
   */
  PersistentHandle readBytesFromInputStream() throws IOException, OutOfBufferSpaceException;
  
  /**
   * Flush data to the persistent store for stdout and stderr. 
   *
   * 
   */
  void flush(PersistentHandle ph) throws IOException, InvalidAccessModeException;

}
