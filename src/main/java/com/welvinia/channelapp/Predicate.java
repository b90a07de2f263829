package com.welvinia.channelapp;

/**
 * Test on one value of type T.
 */
interface Predicate<T> {
    boolean test(T input);
}
