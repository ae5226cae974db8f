/*
 * Declares an empty UrlEndec class with no fields or methods.
 */
package com.ralbefen.mts.util;

public class UrlEndec {
}
