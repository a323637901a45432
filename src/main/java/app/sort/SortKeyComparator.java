/*
 * Orders ParsedLink objects by getExtra and then getOption, both ascending. Null or other objects
 * count as 0 for both keys, so extra 0 with option 2 sorts before extra 1 with option 0.
 */
package app.sort;

import app.core.BaseComparator;

final class SortKeyComparator extends BaseComparator {

	@Override
	public final int compare(Object a, Object b)
	{
		int ea = 0;
		int oa = 0;
		if (a != null && (a instanceof ParsedLink)) {
			ParsedLink link = (ParsedLink)a;
			ea = link.getExtra();
			oa = link.getOption();
		}
		int eb = 0;
		int ob = 0;
		if (b != null && (b instanceof ParsedLink)) {
			ParsedLink link = (ParsedLink)b;
			eb = link.getExtra();
			ob = link.getOption();
		}

		if (ea != eb)
			return (ea < eb) ? -1 : 1;
		if (oa != ob)
			return (oa < ob) ? -1 : 1;
		return 0;
	}
}
