/*
 * Bean combining a banner list, a Filter and a list of MettingInfoData entries.
 */
package com.gardenix.request.bean;

import java.util.List;

public class MeettingHomeData extends Common {

    public List<Banner> banner;
    public Filter filter;
    public List<MettingInfoData> list;
}
