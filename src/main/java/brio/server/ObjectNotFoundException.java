/*
 * Checked exception with no message or state; only its type tells the caller what happened.
 */
package brio.server;

class ObjectNotFoundException extends Exception {

	public ObjectNotFoundException() {
	}

}
