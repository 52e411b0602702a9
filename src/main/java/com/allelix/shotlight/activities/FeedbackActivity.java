package com.allelix.shotlight.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allelix.shotlight.R;

/**
 * Feedback screen: a message written here is handed to the phone's mail app, addressed to
 * support, with the shared navigation drawer.
 */
public class FeedbackActivity extends DrawerScreenActivity {
    EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.feedback_header);
        message = (EditText) findViewById(R.id.feedback_message);
        Button send = (Button) findViewById(R.id.feedback_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected int contentLayout() {
        return R.layout.feedback_activity;
    }

    /**
     * ACTION_SENDTO with a mailto address reaches only mail apps.
     */
    private void sendMessage() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_header));
        intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
        startActivity(intent);
    }
}
