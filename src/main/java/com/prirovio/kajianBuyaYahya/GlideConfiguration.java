package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/**
 * Application configuration class for the Glide image library.
 */

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
   @Override
   public final void applyOptions(Context context, GlideBuilder builder)
   {
      // PREFER_ARGB_8888 favours full-colour decoding with an alpha channel.
      builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
   }

   /**
    * Nothing is registered: the app loads images through Glide's default components.
    */
   @Override
   public final void registerComponents(Context context, Glide glide)
   {
   }
}
