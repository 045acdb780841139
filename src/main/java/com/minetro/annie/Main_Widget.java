/*
 * Reuses Main unchanged under a second activity class, sharing its static state.
 */
package com.minetro.annie;

public class Main_Widget extends Main
{
}
