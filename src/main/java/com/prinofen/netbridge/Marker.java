/*
 * Empty interface; implementing it adds no methods or state.
 */
package com.prinofen.netbridge;

public interface Marker {}
