/*
 * Class with no members, holding no state and defining no behavior.
 */
package com.prinofen.netbridge;

class EmptyHolder {}
