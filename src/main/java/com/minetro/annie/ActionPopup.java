/*
 * Declares a popup type that adds nothing to its PhotoViewer superclass.
 */
package com.minetro.annie;

public class ActionPopup extends PhotoViewer
{
}
