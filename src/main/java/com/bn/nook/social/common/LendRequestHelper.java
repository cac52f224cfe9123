/*
 * Builds a GPB cloud request that accepts or declines a lend request, and supplies a base callback
 * that turns the raw stream response into either handleError or handleResults. Callers create the
 * request with createLendRequestAnswer and pass a subclass of the handler, which implements the
 * two abstract methods.
 */
package com.bn.nook.social.common;

import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudStreamCallbackHandler;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.community.DiscoverLendable;

import java.io.IOException;
import java.io.InputStream;

public class LendRequestHelper {

    private static final String TAG = LendRequestHelper.class.getSimpleName();

    /**
     * The boolean maps to ACCEPT when true and DECLINE when false; the request is sent under the
     * name "LendRequestAnswer", version "1", with HIGH priority.
     */
    public static BnCloudRequest createLendRequestAnswer(boolean hasAccepted, long requestId) {

        DiscoverLendable.LendRequestAnswerRequestV1 payload = DiscoverLendable.LendRequestAnswerRequestV1.newBuilder()
                .setAnswer(hasAccepted ? DiscoverLendable.LendRequestAnswerTypeV1.ACCEPT
                        : DiscoverLendable.LendRequestAnswerTypeV1.DECLINE)
                .setLendRequestId(requestId)
                .build();

        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "LendRequestAnswer",
                "1",
                payload.toByteArray(),
                60L,
                BnCloudRequest.Priority.HIGH);
    }

    /**
     * Subclasses get handleError for a failed status, a server error payload or an answer that
     * cannot be parsed. handleResults gets true only for LEND_REQUEST_ANSWER_SUCCESS, and false
     * for any other status.
     */
    public static abstract class LendRequestAnswerCallbackHandler implements IBnCloudStreamCallbackHandler {
        @Override
        public void handle(BnCloudRequestStatus requestStatus, InputStream inputStream, byte[] errorBuf) {

            Log.i(TAG, "Received callback for request with ID= " + requestStatus.requestId());

            // On a failed status neither the error buffer nor the stream is read.
            if (!requestStatus.isOk()) {
                Log.e(TAG, "Request execution failed, error code= " + requestStatus.errorCode());

                handleError();
                return;
            }

            Log.w(TAG, "LendRequestAnswerCallbackHandler, request ID :" + requestStatus.requestId());
            try {
                // A non-null error buffer takes precedence over the stream even when the status is
                // OK.
                if (errorBuf != null) {

                    final GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuf);
                    Log.e(TAG, "Request executed, but server returned an error{" +
                            "code= " + error.getErrorCode() +
                            " text= " + error.getErrorText() +
                            " desc= " + error.getErrorDesc() + "}");

                    handleError();
                } else {
                    final DiscoverLendable.LendRequestAnswerResponseV1 response =
                            DiscoverLendable.LendRequestAnswerResponseV1.parseFrom(inputStream);

                    // Any status other than LEND_REQUEST_ANSWER_SUCCESS, including unknown ones,
                    // reports false rather than an error.
                    handleResults(response.getStatus()
                            == DiscoverLendable.LendRequestAnswerStatusV1.LEND_REQUEST_ANSWER_SUCCESS);
                }
            } catch (IOException e) {
                Log.e(TAG, " In Parsing :" + e.toString());
                e.printStackTrace();
                handleError();
            }
        }

        public abstract void handleError();

        public abstract void handleResults(boolean hasSucceeded);
    }
}
