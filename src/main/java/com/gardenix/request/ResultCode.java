package com.gardenix.request;

/**
 * 返回码常量
 */
public class ResultCode { 
	
	/**
	 * 成功
	 */
	public static final int CODE_SUCCESS = 200;


	/**
	 * 客户端发送的数据为空
	 */
	public static final int CODE_CLIENT_DATA_IS_ENPTY = 201;


	/**
	 * 非法的客户端发送数据
	 */
	public static final int CODE_INVAILD_CLIENT_DATA = 202;


	/**
	 * 通讯信息不全
	 */
	public static final int CODE_FRAGMENTARY_ACCESS_INFO = 204;
	
	/**
	 * token信息有误
	 */
	public static final int CODE_TOKEN_INFO_IS_INVALID = 205;
	

	/**
	 * Token失效
	 */
	public static final int CODE_TOKEN_INVAILD = 216;
	
	/**
	 * 访问超时
	 */
	public static final int CODE_ACCESS_TIMOUT = 217;
	
	/**
	 * 解析数据出错
	 */
	public static final int  CODE_ANALYZE_DATA_ERROR = -1;

	
}
