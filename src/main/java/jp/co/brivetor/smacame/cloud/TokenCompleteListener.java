/*
 * Callback that receives a Scribe Token once token retrieval has completed.
 */
package jp.co.brivetor.smacame.cloud;

import org.scribe.model.Token;

public interface TokenCompleteListener {
    void onCompleted(Token _token);
}
