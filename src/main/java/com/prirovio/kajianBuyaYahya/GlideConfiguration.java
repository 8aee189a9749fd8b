package com.prirovio.kajianBuyaYahya;

import com.bumptech.glide.f_2;

/**
 * Application configuration class for the Glide image library.
 */

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
   @Override
   public final void a(f_2 builder)
   {
      // PREFER_ARGB_8888 favours full-colour decoding with an alpha channel.
      builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }
}
