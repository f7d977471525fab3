/*
 * Stand-in for the Google +1 button (play-services-plus is not served), a sign-in/social service
 * that is not rebuilt here: a plain button showing "+1". A click hands the listener an Intent
 * that views the URL given to initialize.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button
{
  public interface OnPlusOneClickListener
  {
    void onPlusOneClick(Intent intent);
  }

  private String url;
  private OnPlusOneClickListener listener;

  public PlusOneButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setText("+1");
    setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (listener != null)
          listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
    });
  }

  public void initialize(String url, OnPlusOneClickListener listener)
  {
    this.url = url;
    this.listener = listener;
  }
}
