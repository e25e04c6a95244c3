/*
 * Adds the signed-in Firebase user's ID token to every outgoing OkHttp request as a custom header.
 * It blocks the calling thread while the token is fetched. Every failure becomes an IOException,
 * so OkHttp fails the call instead of sending it without the header: no current user, a task
 * error, interruption, timeout or a null token.
 */
package jp.co.brivetor.smacame.data.network.retrofit.authentication;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserIdTokenInterceptor implements Interceptor {

    private static final String TAG  = "Interceptor";

    private static final String X_FIREBASE_ID_TOKEN = "X-FireIDToken";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            Log.i(TAG, "user is null");
            throw new IOException("user is null");
        }

        // Passing false lets Firebase return its cached token unless that token has expired, so
        // most requests avoid a network refresh.
        Task<GetTokenResult> getTokenResultTask =
            user.getIdToken(false);

        GetTokenResult getTokenResult;
        try {
            // Waits at most 30000 ms, that is 30 seconds, for the token task. Tasks.await throws
            // when called on the Android main thread, so this interceptor has to run on a
            // background thread.
            getTokenResult = Tasks.await(getTokenResultTask, 30000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new IOException("Failed to get new user ID token", e);
        }
        String userIdToken;
        userIdToken = getTokenResult.getToken();
        if (userIdToken == null) {
            Log.i(TAG, "token is null");
            throw new IOException("token is null");
        }

        // Add same header for all API.
        Request newRequest = originalRequest.newBuilder()
                .addHeader(X_FIREBASE_ID_TOKEN, userIdToken)
                .build();

        // Only the rebuilt request carries the header; the original request from the chain is left
        // unchanged.
        return chain.proceed(newRequest);
    }
}
