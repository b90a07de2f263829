package com.welvinia.channelapp;

/**
 * A yes/no answer that may not have been given yet.
 */
enum Tristate {
    TRUE, FALSE, UNKNOWN
}
