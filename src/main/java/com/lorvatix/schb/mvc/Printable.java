/*
 * Declares one print operation, which takes a boolean showPrinter flag.
 */
package com.lorvatix.schb.mvc;

public interface Printable {

    void print(boolean showPrinter);
}
