/*
 * A mutable pair of strings, one key and one value, filled through the constructor.
 */
package net.dalneza.cbe.android.data.common;

public class StringKeyValue
{
  public String Key;
  public String Value;

  public StringKeyValue(String key, String value)
  {
    Key = key;
    Value = value;
  }
}
