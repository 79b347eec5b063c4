package com.gardenix.request.bean;

/**
 * Generic response envelope: code and message, a typed payload in data, and several header strings
 * and ints, with plain getters and setters for each. Nothing here checks code before data is read.
 * Null data or a zero code comes back unchanged.
 */
public class Result<T> {
	public int code;
	public String message;
	/**
	 * Typed payload; it stays null until set.
	 */
	public T data;
	public String runtime;
	public String base;
	public String appver;
	public String apiver;
	public int dev;
	public int comessage1de;
	
	public String getApiver() {
		return apiver;
	}
	public String getAppver() {
		return appver;
	}
	public String getBase() {
		return base;
	}
	public int getCode() {
		return code;
	}
	public int getComessage1de() {
		return comessage1de;
	}
	public T getData() {
		return data;
	}
	public int getDev() {
		return dev;
	}
	public String getMessage() {
		return message;
	}
	public String getRuntime() {
		return runtime;
	}
	public void setApiver(String apiver) {
		this.apiver = apiver;
	}
	public void setAppver(String appver) {
		this.appver = appver;
	}
	public void setBase(String base) {
		this.base = base;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setComessage1de(int comessage1de) {
		this.comessage1de = comessage1de;
	}
	public void setData(T data) {
		this.data = data;
	}
	public void setDev(int dev) {
		this.dev = dev;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setRuntime(String runtime) {
		this.runtime = runtime;
	} 
	
}
