/*
 * Checked exception carrying no message or fields; callers distinguish it by its type alone.
 */
package brio.server;

class ObjectNotInCatalogException extends Exception {

	public ObjectNotInCatalogException() {
	}

}
