package brio.server;

/**
 *	Interface to be used to compare two objects for sorting them
 */
interface SortCompare
{
	/**
	 *	Method to be implemented to compare the objects
	 *
	 *	@param object1 First object
	 *	@param object2 Second object
	 *
	 *	@return If the first object is less that, equal to, or greater than
	 *	the second
	 */
	public int compareObject( Object object1, Object object2 );
}
