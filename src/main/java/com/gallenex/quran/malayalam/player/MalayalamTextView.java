/*
 * Shows text in the Malayalam typeface from QuranData and lets it scroll inside its own bounds
 * through a ScrollingMovementMethod. All three constructors run the same setup after super, so the
 * view behaves alike whether built in code or inflated from XML. While a finger is down, it asks
 * PlayerActivity's scroll view not to intercept, so the drag moves this text instead of the page.
 */
package com.gallenex.quran.malayalam.player;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class MalayalamTextView extends TextView
{
  public MalayalamTextView(Context context)
  {
    super(context);
    setRequiredFontAndTextSize(context);
    this.setMovementMethod(new ScrollingMovementMethod());
  }

  public MalayalamTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setRequiredFontAndTextSize(context);
    this.setMovementMethod(new ScrollingMovementMethod());
  }

  public MalayalamTextView(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
    setRequiredFontAndTextSize(context);
    this.setMovementMethod(new ScrollingMovementMethod());
  }

  private void setRequiredFontAndTextSize(Context context)
  {
    this.setTypeface(QuranData.getMalayalamTypeface(context));
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Keep the enclosing scroll view from stealing the gesture while this text scrolls
    if(event.getAction()==MotionEvent.ACTION_DOWN) {
      Log.e("onTouchEvent(): ", "ACTION_DOWN");
      // Requires PlayerActivity.instance and its scrollView to be non-null whenever a touch
      // reaches this view.
      PlayerActivity.instance.scrollView.requestDisallowInterceptTouchEvent(true);
    }

    if(event.getAction()==MotionEvent.ACTION_UP) {
      Log.e("onTouchEvent(): ", "ACTION_UP");
      PlayerActivity.instance.scrollView.requestDisallowInterceptTouchEvent(false);
    }

    // Every event still goes to the superclass, so the movement method performs the actual text
    // scrolling.
    return super.onTouchEvent(event);
  }
}
