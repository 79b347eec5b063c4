/*
 * A plain data holder for a list of entries, each pairing a uid with that uid's list of
 * ResourceInfo.
 */
package com.gardenix.mine.resource.upload;

import java.util.List;

public class ResourceLocalCache {
    public static class CacheData {
        public String uid;
        public List<ResourceInfo> resList;
    }

    public List<CacheData> list;
}
