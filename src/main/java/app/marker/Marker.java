/*
 * Declares an empty package-private interface, implementable only by types in this package.
 */
package app.marker;

interface Marker {
}
