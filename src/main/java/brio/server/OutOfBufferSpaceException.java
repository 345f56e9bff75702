/*
 * Package-private checked exception that carries no message, cause or other state.
 */
package brio.server;

class OutOfBufferSpaceException extends Exception {

	public OutOfBufferSpaceException() {
	}

}
