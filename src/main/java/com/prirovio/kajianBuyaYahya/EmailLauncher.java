/*
 * Builds a mailto SENDTO intent carrying the subject and body and starts it through a system
 * chooser.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's choice of email app with a message already addressed and written.
 */
final class EmailLauncher {
    private EmailLauncher() {
    }

    /**
     * SENDTO with a mailto: uri reaches only email apps. A context that is not an activity needs
     * FLAG_ACTIVITY_NEW_TASK to start one.
     */
    static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title gives the chooser its default heading, and a chooser is shown every time
        // instead of a remembered default app.
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
