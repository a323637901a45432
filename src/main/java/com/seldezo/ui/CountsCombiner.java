package com.seldezo.ui;

import io.reactivex.rxjava3.functions.BiFunction;

/**
 * Adds the users and channels counts of the home tabs into one value.
 */
enum CountsCombiner implements BiFunction<Integer, Integer, Integer> {
    INSTANCE;

    @Override
    public Integer apply(Integer users, Integer channels) {
        return users + channels;
    }
}
