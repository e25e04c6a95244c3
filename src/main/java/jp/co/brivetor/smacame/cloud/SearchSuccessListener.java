/*
 * Receives a cloud file search's outcome: the events found, or a failure message.
 */
package jp.co.brivetor.smacame.cloud;

import java.util.List;

import jp.co.brivetor.smacame.EventListActivity;

public interface SearchSuccessListener {
        public void onSearchSuccess(List<EventListActivity.EventInfo> eventList);
        public void onSearchFailure(String message);
}
