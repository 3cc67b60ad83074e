/*
 * Declares an empty abstract base class with no state or behaviour.
 */
package com.mivevex.fanapp.model;

public abstract class BaseRecord {
}
