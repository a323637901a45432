/*
 * Adds two Integers as a reduction step, e.g. 3 and 5 give 8.
 */
package app.channel;

import java.util.function.BinaryOperator;

public final class IntSumCombiner implements BinaryOperator {
	public static final IntSumCombiner INSTANCE = new IntSumCombiner();
	private IntSumCombiner(){}

	@Override public final Object apply(Object arg1, Object arg2){
		return (Integer)arg1 + (Integer)arg2;
	}
}
