/*
 * Declares PlacesAdapter as an empty class with no fields or methods.
 */
package com.calraren.prosimity.adapters;

public class PlacesAdapter {
}
