/*
 * Orders two Integers ascending by subtracting them, e.g. 3 and 5 give -2.
 */
package app.channel;

import java.util.function.BinaryOperator;

public final class IntAscendingComparator implements BinaryOperator {
	public static final IntAscendingComparator INSTANCE = new IntAscendingComparator();
	private IntAscendingComparator(){}

	@Override public final Object apply(Object arg1, Object arg2){
		return (Integer)arg1 - (Integer)arg2;
	}
}
