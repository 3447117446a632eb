/*
 * Bundles an integer result code, a text message and an optional payload. `Log` writes all three
 * to the Android debug log under this class's simple name.
 */
package net.dalneza.cbe.android.data.common;

public class GenericReturn
{
  public String TAG = GenericReturn.class.getSimpleName();

  public int Value;
  public String Text;
  public Object Data;

  /**
   * Leaves `Data` null when no payload is given.
   */
  public GenericReturn(int value, String text)
  {
    Value = value;
    Text = text;
    Data = null;
  }

  public GenericReturn(int value, String text, Object data)
  {
    Value = value;
    Text = text;
    Data = data;
  }

  public void Log()
  {
    android.util.Log.d(TAG, "VALUE = " + Value);
    android.util.Log.d(TAG, "TEXT = " + Text);
    android.util.Log.d(TAG, "DATA = " + Data);
  }
}
