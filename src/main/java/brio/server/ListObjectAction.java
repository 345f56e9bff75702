/*
 * Callback applied to list elements, either for side effects or to produce a value.
 */
package brio.server;

interface ListObjectAction {

   void apply(Object object);

   Object applyForResult(Object object);

}
