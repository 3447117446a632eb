/*
 * Defines two action-name strings, one for starting and one for stopping a foreground mode.
 */
package net.dalneza.cbe.android.data.common;

public class Action
{
  public static String STARTFOREGROUND_ACTION = "net.dalneza.cbe.android.startforeground";
  public static String STOPFOREGROUND_ACTION = "net.dalneza.cbe.android.stopforeground";
}
