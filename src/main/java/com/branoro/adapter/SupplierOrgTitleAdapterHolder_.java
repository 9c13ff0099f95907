/*
 * Creates SupplierOrgTitleAdapterHolder instances from a context: init_ sets the inflater and
 * context, then afterInject builds the empty list and the width.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class SupplierOrgTitleAdapterHolder_
  extends SupplierOrgTitleAdapterHolder
{
  private Context context_;
  
  private SupplierOrgTitleAdapterHolder_(Context context)
  {
    this.context_ = context;
    init_();
  }
  
  public static SupplierOrgTitleAdapterHolder_ getInstance_(Context context)
  {
    return new SupplierOrgTitleAdapterHolder_(context);
  }
  
  private void init_()
  {
    this.inflater = ((LayoutInflater)this.context_.getSystemService("layout_inflater"));
    this.context = this.context_;
    afterInject();
  }
  
  /**
   * Re-running init_ also re-runs afterInject, which replaces mDatas with a new empty list, so
   * data must be set again after rebinding.
   */
  public void rebind(Context context)
  {
    this.context_ = context;
    init_();
  }
}
