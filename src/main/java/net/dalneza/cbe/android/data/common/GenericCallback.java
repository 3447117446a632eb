/*
 * A single-method callback that receives a result typed only as `Object`, so the receiver must
 * cast it.
 */
package net.dalneza.cbe.android.data.common;

public interface GenericCallback
{
  void Invoke(Object ret);
}
