/*
 * Marker type with no members, taken by FileContext's connect and disconnect.
 */
package util;

public interface IConnection {
}
