/*
 * Stand-in for Google Play services' DataMapItem: the DataMap of a received data item.
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(new DataMap(item.mDataMap));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
