/*
 * Response fields for an order: id, serial string and payment url.
 */
package com.gardenix.request.bean;

public class RewardData extends Common {
    public String order_id;
    public String order_sn;
    public String pay_url;
}
