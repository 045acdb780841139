/*
 * Declares an EventEditor subclass that adds nothing to EventEditor.
 */
package com.minetro.annie;

public class DefaultScreen extends EventEditor {
}
