package app.core;

/**
 * Class: BaseComparator
 * Compares two objects.
 */
abstract public class BaseComparator implements java.util.Comparator<Object>
{
	/**
	 * Compares two objects
	 *
	 * @param a
	 *            The first object.
	 * @param b
	 *            The second object.
	 * @return Comparison result.
     */
	@Override
	public abstract int compare(Object a, Object b);
}
