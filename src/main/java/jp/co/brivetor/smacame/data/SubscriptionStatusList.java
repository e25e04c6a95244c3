package jp.co.brivetor.smacame.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson fills the list from the JSON key "subscriptions". The list stays null when that key is
 * absent.
 */
public class SubscriptionStatusList {

    /**
     * Subscription
     */
    @SerializedName("subscriptions")
    private List<SubscriptionStatus> subscriptionStatuses;

    public SubscriptionStatusList() {
    }

    /** 
     * Returns the value of the subscriptionStatuses 
     */
    public List<SubscriptionStatus> getSubscriptions() {
        return subscriptionStatuses;
    }

    /** 
     * Sets the value of the subscriptionStatuses 
     */
    public void setSubscriptions(List<SubscriptionStatus> aValue) {
        this.subscriptionStatuses = aValue;
    }
}
