/*
 * Declares an empty class that has no fields or methods.
 */
package com.soldetra.soldetra.placeholder;

public class Placeholder {
}
