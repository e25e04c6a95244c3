package jp.co.brivetor.smacame.data;

/**
 * One entry of SubscriptionStatusList, filled by Gson. No field of it is read yet.
 */
public class SubscriptionStatus {
}
