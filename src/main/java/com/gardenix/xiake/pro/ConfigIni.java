/*
 * A single build tag, miniVer, which defaults to "r1".
 */
package com.gardenix.xiake.pro;

/**
 * 编译时定下的版本配置。miniVer是版本的附加标记：内测版含"beta"，开发版含"dev"(这两种版本走测试代理)，
 * 以"r19"结尾的渠道版本不显示钱包；正式版不含这些标记。
 */
public class ConfigIni {
	public static String miniVer = "r1";
}
