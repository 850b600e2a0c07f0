// Plain stand-in for ThinkingData's analytics SDK (outside code): so far only the user ids that remote
// config reads, a distinct id made for this run and an empty account id.
package cn.thinkingdata.analytics;

import java.util.UUID;

public class TDAnalytics {

    static String distinctId = UUID.randomUUID().toString();
    static String accountId = "";

    public static String getDistinctId() {
        return distinctId;
    }

    public static String getAccountId() {
        return accountId;
    }
}
