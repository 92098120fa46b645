/*
 * Marker interface with no members; AdComponentFactory returns instances of it.
 */
package com.elvovia.ad;

interface AdComponent {
}
