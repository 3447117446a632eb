/*
 * Holds two ints for paged requests, `NRowPerPage` and `Page`, with no behaviour.
 */
package net.dalneza.cbe.android.data.protocol;

public class RequestLastUjian
{
  public int NRowPerPage;
  public int Page;
}
