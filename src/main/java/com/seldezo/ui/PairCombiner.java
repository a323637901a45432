/*
 * RxJava BiFunction that pairs two Integer values into an androidx Pair; inputs of another type
 * fail with ClassCastException. getStore returns the client's conversation ContactList after
 * requiring the application instance.
 */
package com.seldezo.ui;

import androidx.core.util.Pair;

import java.util.Objects;

import contacts.ContactList;
import io.reactivex.rxjava3.functions.BiFunction;

public final class PairCombiner implements BiFunction {

	/**
	 * Единственный экземпляр этого класса.
	 */
	public final static PairCombiner INSTANCE = new PairCombiner();


	/**
	 * Объединяет два числа в пару.
	 */
	@Override
	public Object apply(Object first, Object second) {
		return new Pair<Integer, Integer>((Integer)first, (Integer)second);
	}

	public static ContactList getStore() {
		Objects.requireNonNull(SeldezoBaseApplication.getInstance());
		return ClientHolder.getClient().getConversation();
	}

}
