/*
 * Response bean listing feed items of type HomeListData.TradeItem.
 */
package com.gardenix.request.bean;

import java.util.List;

public class TrendsListData extends Common {
    public List<HomeListData.TradeItem> list;

}
