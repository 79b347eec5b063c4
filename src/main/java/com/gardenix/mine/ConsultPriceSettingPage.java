/*
 * Page that only passes its context to BasePage, adding no views.
 */
package com.gardenix.mine;

import android.content.Context;

import com.gardenix.framework.BasePage;

public class ConsultPriceSettingPage extends BasePage{
	
	public ConsultPriceSettingPage(Context context) {
		super(context);
	}
}
