/*
 * Final implementation of the method-less Callback2, with no members of its own.
 */
package com.sylavex;

public final class DefaultCallback implements Callback2 {
}
