/*
 * Concrete subclass that creates the adapter for a given Context and assigns its annotated fields
 * directly.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.wallet.bean.SettingBean_;

public final class ThirdPartyPayTypeAdapter_
  extends ThirdPartyPayTypeAdapter
{
  private Context context_;
  
  private ThirdPartyPayTypeAdapter_(Context context)
  {
    this.context_ = context;
    init_();
  }
  
  public static ThirdPartyPayTypeAdapter_ getInstance_(Context context)
  {
    return new ThirdPartyPayTypeAdapter_(context);
  }
  
  /**
   * Assigns the inflater and both beans before calling afterInject, since createDate reads
   * settingBean; rebind repeats the whole sequence with a new context.
   */
  private void init_()
  {
    this.inflater = ((LayoutInflater)this.context_.getSystemService("layout_inflater"));
    this.settingBean = SettingBean_.getInstance_(this.context_);
    this.applicationBean = ConnectApplicationBean_.getInstance_(this.context_);
    this.context = this.context_;
    afterInject();
  }
  
  public void rebind(Context context)
  {
    this.context_ = context;
    init_();
  }
}
