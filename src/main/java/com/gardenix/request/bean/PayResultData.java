package com.gardenix.request.bean;

/**
 * Pay result: a Resource plus a balance title and value; Balance is a non-static inner class, so
 * creating one needs an enclosing instance.
 */
public class PayResultData extends ResourceData.Resource{

    public class Balance{
        public String title;
        public String value;
    }

    public Balance balance;
}
