/*
 * Generic callback with a single method that takes one value of type T.
 */
package com.welvinia.channelapp;

interface Action<T> {
    void run(T parameter);
}
