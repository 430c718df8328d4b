/*
 * A checked exception with no fields or messages of its own.
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
}
