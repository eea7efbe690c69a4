/*
 * Usage statistics service contract. UsageStatisticsConfig supplies the database name and timeout
 * as session data, and trackPlayed records that a list item was played, returning a numeric
 * result.
 */
package com.pv.twonkysdk.persistence;

import com.pv.service.ServiceInterface;
import com.pv.twonkysdk.list.ListItem;

@ServiceInterface(sessionDataType=UsageStatistics.UsageStatisticsConfig.class, defaultSessionDataType=UsageStatistics.UsageStatisticsConfig.class)
public interface UsageStatistics {

    class UsageStatisticsConfig{
        private String dbName = "tmsdk_usage.db";
        private long timeout = 5;

        public String getDbName() {
            return dbName;
        }

        public long getTimeout() {
            return timeout;
        }
    }

    public long trackPlayed(ListItem item);
}
