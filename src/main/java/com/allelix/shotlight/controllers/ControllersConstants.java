/*
 * Holds one shared device name string, a public static field any code can reassign.
 */
package com.allelix.shotlight.controllers;

public class ControllersConstants {
  public static String IBLAZR_DEVICE_NAME = "iBlazr";
}
