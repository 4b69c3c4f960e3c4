/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package com.lorlazo.android;

public interface Dependencies {
}
