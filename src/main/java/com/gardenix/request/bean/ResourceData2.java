/*
 * Declares camelCase resource fields and, in setJ2JMap, pairs each field path on this object with
 * a source path under data in the response. List entries are written as list[]. The message, the
 * code and all twelve Resource fields are named in the map.
 */
package com.gardenix.request.bean;

import com.gardenix.request.PageDataInfo;
import com.gardenix.utils.JSON2Java;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceData2 extends JSON2Java {

	public String message;
	public int code;
	public ArrayList<Resource> list;
	
	/**
	 * Each key names a field path here and each value the matching response path; for example,
	 * list[].resourceId pairs with data.list[].resource_id, turning snake_case into camelCase.
	 */
	@Override
	public void setJ2JMap(HashMap<String, String> map) {
		map.put("message", "data.message");
		map.put("code", "data.code");
		map.put("list[].resourceId", "data.list[].resource_id");
		map.put("list[].resourceLibId", "data.list[].resource_lib_id");
		map.put("list[].resourceType", "data.list[].resource_type");
		map.put("list[].toUserId", "data.list[].to_user_id");
		map.put("list[].price", "data.list[].price");
		map.put("list[].isBuy", "data.list[].is_buy");
		map.put("list[].resourceUrl", "data.list[].resource_url");
		map.put("list[].resourceKey", "data.list[].resource_key");
		map.put("list[].description", "data.list[].description");
		map.put("list[].resourceExpire", "data.list[].resource_expire");
		map.put("list[].resourceThumb", "data.list[].resource_thumb");
		map.put("list[].image", "data.list[].image");
	}

	/**
	 * Mirrors ResourceData.Resource's snake_case fields in camelCase, on top of
	 * PageDataInfo.ResultMessage.
	 */
	public static class Resource extends PageDataInfo.ResultMessage{
		public String resourceId;
		public String resourceLibId;
		public String resourceType;
		public String resourceThumb;// 缩略图
		public String toUserId;
		public String price;// 0为免费
		public String isBuy; // 1是0否
		public String description;// 资源描述
		public String image;// 资源封面图
		public String resourceKey;
		public String resourceExpire;
		public String resourceUrl; // 资源连接地址
		
	}


}
