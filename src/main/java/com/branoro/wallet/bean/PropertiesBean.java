/*
 * Shows a toast with the localized message for an error code, read from a properties resource
 * chosen by the device language.
 */
package com.branoro.wallet.bean;

import com.branoro.bean.ApplicationBean;
import com.branoro.bean.BaseBean;
import com.branoro.common.util.PropertiesUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.style.R;

import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Desc: 资源配置文件的工具类
 */
@EBean(scope = EBean.Scope.Singleton)
public class PropertiesBean extends BaseBean
{

	@Bean
	ApplicationBean applicationBean;

	@AfterInject
	protected void afterInject()
	{
		super.afterInject();
	}
	
	public void showErrorTips(String errorCode)
	{
		try
		{
			String language = SystemUtil.getCurrentLocale(context).getLanguage();
			PropertiesUtil properties;
			// Only a language equal to that of Locale.CHINA picks the Chinese file; every other
			// language falls back to English.
			if(language.equals(Locale.CHINA.getLanguage()))
			{
				properties = PropertiesUtil.readProperties(context, R.raw.msg_cn);
			}
			else
			{
				properties = PropertiesUtil.readProperties(context, R.raw.msg_en);
			}
			// An unknown code yields an empty string, which is still passed to showToast; any
			// exception while reading skips the toast and is printed.
			String errorTips = properties.getString(errorCode, "");
			applicationBean.showToast(errorTips);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
