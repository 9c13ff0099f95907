/*
 * Builds SupplierOrgAdapter instances by hand: getInstance_ makes a new adapter on every call, and
 * init_ sets the inflater, application and both beans from the given context, then calls
 * afterInject last so it sees them filled.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;

public final class SupplierOrgAdapter_
  extends SupplierOrgAdapter
{
  private Context context_;
  
  private SupplierOrgAdapter_(Context context)
  {
    this.context_ = context;
    init_();
  }
  
  public static SupplierOrgAdapter_ getInstance_(Context context)
  {
    return new SupplierOrgAdapter_(context);
  }
  
  private void init_()
  {
    this.inflater = ((LayoutInflater)this.context_.getSystemService("layout_inflater"));
    this.application = ConnectApplication_.getInstance();
    this.applicationBean = ConnectApplicationBean_.getInstance_(this.context_);
    this.xmppBean = RyXMPPBean_.getInstance_(this.context_);
    afterInject();
  }
  
  /**
   * Swaps the context and repeats every injection, so the beans are fetched again for the new
   * context.
   */
  public void rebind(Context context)
  {
    this.context_ = context;
    init_();
  }
}
