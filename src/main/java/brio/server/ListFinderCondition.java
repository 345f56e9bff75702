/*
 * Predicate that decides whether a given list element matches a search.
 */
package brio.server;

interface ListFinderCondition {
   boolean isFound(Object object);
}
