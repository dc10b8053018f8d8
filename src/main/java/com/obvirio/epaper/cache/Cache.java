/*
 * Gives the stored record classes one Serializable base type.
 */
package com.obvirio.epaper.cache;

import java.io.Serializable;

/**
 * Supertype of the objects the persistence classes store.
 */
public abstract class Cache implements Serializable {

	private static final long serialVersionUID = 1L;
}
