/*
 * Four final ids, built once per fetch, that buildParams writes into the request body as
 * account_id, distinct_id, client_user_id and local_user_id.
 */
package cn.thinkingdata.remoteconfig.user;

/**
 * The user ids that one fetch sends.
 */
public final class ConfigUserInfo {

    public final String accountId;
    public final String distinctId;
    public final String clientUserId;
    public final String localUserId;

    public ConfigUserInfo(String accountId, String distinctId, String clientUserId, String localUserId) {
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.clientUserId = clientUserId;
        this.localUserId = localUserId;
    }
}
