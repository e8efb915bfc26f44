/*
 * Declares an empty utility class that has no members yet.
 */
package com.fenverix.android.cacheclearer.api;

public class AlertUtils {
}
