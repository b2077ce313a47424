/*
 * Holds one shared request code; the field is public and mutable, not final.
 */
package com.soldetra.soldetra.ui.common;

public class Constants {
    public static int requestCode = 678;
}
