/*
 * Creates SupplierOrgTitleIndexAdapter, a new instance on every getInstance_ call; init_ sets the
 * inflater and context before calling afterInject.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class SupplierOrgTitleIndexAdapter_
  extends SupplierOrgTitleIndexAdapter
{
  private Context context_;
  
  private SupplierOrgTitleIndexAdapter_(Context context)
  {
    this.context_ = context;
    init_();
  }
  
  public static SupplierOrgTitleIndexAdapter_ getInstance_(Context context)
  {
    return new SupplierOrgTitleIndexAdapter_(context);
  }
  
  private void init_()
  {
    this.inflater = ((LayoutInflater)this.context_.getSystemService("layout_inflater"));
    this.context = this.context_;
    afterInject();
  }
  
  /**
   * Swaps the context and fetches a new inflater from it; the items held by the adapter are not
   * touched.
   */
  public void rebind(Context context)
  {
    this.context_ = context;
    init_();
  }
}
