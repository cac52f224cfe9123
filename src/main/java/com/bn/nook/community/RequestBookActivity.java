/*
 * Shows a confirmation screen for sending a lend request for one book to one contact, with an
 * editable message. onCreate applies a theme taken from the intent and wires the close, cancel and
 * confirm buttons. init then reads the EAN, name and email from the intent extras, shows that
 * contact as the sole recipient, and keeps a live count of the characters left in the message.
 * Pressing confirm passes mLendingRequestHandler to the inherited performRequest. That handler
 * builds a GPB request from mEan, mEmail and the current text, then parses the reply and shows a
 * toast. A touch-down outside the root view closes the screen.
 */
package com.bn.nook.community;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequest;
import com.bn.gpb.community.DiscoverLendable;
import com.bn.nook.community.core.CommunityConstants;
import com.bn.nook.model.ContactData;
import com.bn.nook.social.common.SocialUtil;
import com.bn.nook.social.common.adapter.EmailRequestAdapter;
import com.bn.nook.social.common.core.CloudRequestActivity;
import com.bn.nook.util.StyleUtilities;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user confirm a lend request to a friend.
 * users also have the ability to edit the message to their friends
 */
public class RequestBookActivity extends CloudRequestActivity implements View.OnClickListener{
    
    private static final String TAG = RequestBookActivity.class.getSimpleName();
    private EditText mEditText;
    private TextView mEditTextCount;
    private Button mPostConfirmation;
    private String mEan;
    private String mEmail;
    private String mFullName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(StyleUtilities.getThemeResource(this.getIntent(), 4));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_book);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Kept as a field because onClick compares views by identity to tell confirm apart from
        // close and cancel.
        mPostConfirmation = (Button) findViewById(R.id.confirm_post);
        mPostConfirmation.setOnClickListener(this);
        // init runs after the buttons are looked up because its text watcher toggles
        // mPostConfirmation.
        init();
    }
    
    /**
     * init elements
     */
    private void init() {
        // Precondition: the launching intent must carry extras, since getExtras returns null
        // otherwise and the next line dereferences it.
        Bundle extras = getIntent().getExtras();
        this.mEan = extras.getString(CommunityConstants.LENDME_EAN);
        this.mFullName = extras.getString(CommunityConstants.LENDME_FULL_NAME);
        this.mEmail = extras.getString(CommunityConstants.LENDME_EMAIL);
        
        // A one-element list, so the recipient grid shows exactly the contact passed in the
        // extras.
        final List<ContactData> contacts = new ArrayList<ContactData>();
        contacts.add(new ContactData(mFullName, mEmail));

        GridView recipients = (GridView) findViewById(R.id.recipient_list);
        EmailRequestAdapter adapter = new EmailRequestAdapter(this, contacts);
        recipients.setAdapter(adapter);
        mEditTextCount = (TextView) findViewById(R.id.char_count);
        // The counter starts at the full limit because the message box starts empty.
        mEditTextCount.setText(String.valueOf(SocialUtil.EMAIL_CONTENT_CHAR_LIMIT));
        this.mEditText = (EditText) findViewById(R.id.edit_msg);
        this.mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int inputLength = s.length();
                // Characters left; for example, if the limit were 500 and 20 characters were
                // typed, the counter would show 480, and at 505 characters it would show -5.
                final int counter = SocialUtil.EMAIL_CONTENT_CHAR_LIMIT - inputLength;
                mEditTextCount.setText(String.valueOf(counter));
                // Confirm is disabled once the counter goes negative, that is, when the message is
                // longer than the limit; an empty message leaves it enabled.
                mPostConfirmation.setEnabled(inputLength >= 0
                        && counter >= 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }
    
    @Override
    public void onClick(View v) {
       // Identity check against the confirm button; close and cancel both fall through to finish.
       if(v == this.mPostConfirmation) {
           performRequest(mLendingRequestHandler);
       } else{
           finish();
       }
   }
    
    /**
     * Builds the GPB payload and wraps it as the remote call "SendLendRequestToContact", version
     * "1", at high priority with the inherited DEFAULT_REQUEST_TIMEOUT.
     */
    private static BnCloudRequest createLendingRequestRequest(String ean, String email, String emailContent) {
        // provide built request
        DiscoverLendable.SendLendRequestToContactRequestV1 request = DiscoverLendable.SendLendRequestToContactRequestV1
                .newBuilder()
                        .setEan(ean)
                        .setEmail(email)
                        .setMessage(emailContent)
                        .build();

        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "SendLendRequestToContact",
                "1", request.toByteArray(),
                DEFAULT_REQUEST_TIMEOUT, BnCloudRequest.Priority.HIGH);
    }
    
    /**
     * Supplies the progress message, the request to send and the response handling for
     * performRequest.
     */
    private final CloudRequestHandler mLendingRequestHandler = new CloudRequestHandler() {

        @Override
        public void prepareCloudRequest() {
            setProgressMessageId(R.string.sending_wait);
        }

        @Override
        public BnCloudRequest createCloudRequest() {
            // The message is read when the request is built, so edits made up to the moment of
            // confirming are sent.
            return createLendingRequestRequest(mEan, mEmail, mEditText.getText().toString());
        }

        @Override
        public void onCloudRequestResponse(byte[] responseBuf) {
            try
            {
                DiscoverLendable.SendLendRequestToContactResponseV1 result = DiscoverLendable.SendLendRequestToContactResponseV1.parseFrom(responseBuf);
                // Any status other than LEND_BOOK_REQUEST_SUCCESS counts as a failure.
                final boolean success = (result.getStatus() == DiscoverLendable.SendLendRequestToContactStatusV1.LEND_BOOK_REQUEST_SUCCESS) ? true : false;
                if (success)
                {
                    Log.d(TAG, "Successfully sent!");
                    showToastAndDismissDialog(R.string.success_sent);
                    // Only a successful send closes the screen; on failure it stays open with the
                    // typed message intact.
                    finish();
                }
                else
                {
                    Log.e(TAG, "Error while sending this message!");
                    showToastAndDismissDialog(R.string.error_while_sending);
                }
            } catch (InvalidProtocolBufferException ex){
                Log.e(TAG, "Cannot parse response", ex);
                showToastAndDismissDialog(R.string.error_form_title);
            }
        }
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        int action = event.getAction();

        // Only a touch-down outside the root consumes the event; every other event returns false.
        if (action == MotionEvent.ACTION_DOWN && isOutOfBounds(event))
        {
            handled = true;
            finish();
        }

        return handled;
    }

    private boolean isOutOfBounds(MotionEvent event)
    {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final Rect bounds = new Rect();

        findViewById(R.id.root).getHitRect(bounds);
        // Compares the touch point with the root view's hit rectangle; a point lying exactly on an
        // edge counts as inside.
        return (x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom);
    }
}
