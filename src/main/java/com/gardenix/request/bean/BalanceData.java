/*
 * Carries a user's balance fields as raw strings; isAuditing is true only when is_auditing is
 * exactly "1".
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class BalanceData {
	public String user_id;
	public String nickname;
	public String balance;
	public String recharge;
	public String unfreeze;
	public String is_auditing;
	public String description;
	public String balance_str;

	public boolean isAuditing() {
		return TextUtils.isEmpty(is_auditing) ? false : "1".equals(is_auditing);
	}
}
