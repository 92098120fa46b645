/*
 * Empty final class with no fields or methods.
 */
package com.elvovia.ad;

final class Placeholder {
}
