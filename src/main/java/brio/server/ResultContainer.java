/*
 * Declares one callback, dropResult, which receives a result typed only as Object.
 */
package brio.server;

interface ResultContainer {

	public void dropResult(Object res);
}
