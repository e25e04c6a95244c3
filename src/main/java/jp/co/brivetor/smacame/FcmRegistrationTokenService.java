package jp.co.brivetor.smacame;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * <h1>FCM Registration Token の更新を取り扱います</h1>
 * FCM Registration Token の更新を検出すると、リポジトリへ登録します。 <p>
 **/
public class FcmRegistrationTokenService extends FirebaseMessagingService {
    /**
     * Runs whenever the token changes; the application must be a SubApp or the cast throws.
     */
    @Override
    public void onNewToken(String newInstanceId) {
        ((SubApp) getApplication()).getRepository().registerInstanceId(newInstanceId);
    }
}
