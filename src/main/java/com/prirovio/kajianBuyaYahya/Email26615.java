package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sends a Email intent based on the app configuration.
 */
public class Email26615
{
   /**
    * Runs an Email intent based on the app configuration.
    * @param context the context
    */
   public void runIntent(Context context)
   {
      // Strings are read through the application context's resources, while the caller's own
      // context is still the one passed on to launch the email.
      Resources res = context.getApplicationContext().getResources();
      EmailLauncher.sendEmail(context,res.getString(R.string.Email26615_address),
         res.getString(R.string.Email26615_subject),res.getString(R.string.Email26615_text));
   }
}
