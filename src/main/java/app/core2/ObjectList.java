/*
 * Wraps an ArrayList of objects behind the SortedCollection interface and passes each operation
 * straight to the list.
 */
package app.core2;

import androidx.annotation.NonNull;
import app.core.BaseComparator;
import app.util2.SortedCollection;

import java.util.ArrayList;
import java.util.Collections;

public final class ObjectList implements SortedCollection {

	private final ArrayList<Object> items = new ArrayList<Object>();

	public ObjectList() {
		super();
	}

	@Override
	public Object[] toObjectArray() {
		// Returns null, not an empty array, when the list holds nothing.
		return items.size() > 0 ? items.toArray() : null;
	}

	@NonNull
	@Override
	public String toString() {
		// Joins the non-null items with "; " and skips nulls without leaving empty separators, so
		// [a, null, b] gives "a; b".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			Object item = get(i);
			if (item != null) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(item.toString());
			}
		}
		return sb.toString();
	}

	@Override
	public void setComparator(BaseComparator comparator) {
		// The list is sorted once and the comparator is not kept, so later add or insertAt calls
		// can break the order. A null comparator leaves the list unchanged.
		if (comparator == null) {
			return;
		}
		Collections.sort(items, comparator);
	}

	@Override
	public void reset() {
		items.clear();
	}

	@Override
	public void set(int index, Object value) {
		items.set(index, value);
	}

	@Override
	public void remove(int index) {
		items.remove(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean remove(Object value) {
		return items.remove(value);
	}

	@Override
	public boolean add(Object value) {
		items.add(value);
		return true;
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Zero and negative capacities are ignored.
		if (capacity <= 0) {
			return;
		}
		items.ensureCapacity(capacity);
	}

	@Override
	public Object get(int index) {
		return items.get(index);
	}

	@Override
	public boolean contains(Object value) {
		return items.contains(value);
	}

	@Override
	public void insertAt(int idx, Object val) {
		items.add(idx, val);
	}

	@Override
	public boolean empty() {
		return items.isEmpty();
	}
}
