/*
 * Pages through four guide images on relative_nav with horizontal swipes, and closes after the
 * last one. onTouchEvent records where a touch goes down and where it goes up. A move of more than
 * 50 pixels to the left advances page, and one of more than 50 to the right goes back, never below
 * 0.
 */
package com.evvino.activity;

import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.evvino.R;

@InjectLayer(R.layout.activity_nav)
public class NavActivity extends CustomActivity {
	  public Button btnStart = null;
      /**
       * Index 0–3 of the image shown; the value 4 occurs only just before finish().
       */
      public int page=0;
      public float m_fDownX=0.0f;
      public float m_fDownY=0.0f;
      public float m_fUpX=0.0f;
      public float m_fUpY=0.0f;
      @InjectView
      RelativeLayout relative_nav;

	@Override public boolean onTouchEvent(MotionEvent event)
      {
           Log.d("event",String.valueOf( event.getAction()));
           if (event.getAction() == MotionEvent.ACTION_DOWN)
           {
                m_fDownX = event.getX();
                m_fDownY = event.getY();
                // On the last page any new touch closes the screen, so a tap is enough there.
                if(page==3){
                	finish();
                }
           }
           if (event.getAction() == MotionEvent.ACTION_UP)
           {
                m_fUpX = event.getX();
                m_fUpY = event.getY();
                // Finger moved right, e.g. down at x=100 and up at x=200, a difference of 100 >
                // 50, so the previous page is shown; from page 0 it stays at 0.
                if(m_fUpX - m_fDownX > 50){
                	page=page-1;
                	if(page==-1){
                		page=0;
                	}
                	switch(page){
                	case 0:
                		relative_nav.setBackgroundResource(R.drawable.nav1);
                		break;
                	case 1:
                		relative_nav.setBackgroundResource(R.drawable.nav2);
                		break;
                	case 2:
                		relative_nav.setBackgroundResource(R.drawable.nav3);
                		break;
                	case 3:
                		relative_nav.setBackgroundResource(R.drawable.nav4);
                		break;
                	}
                }else if (m_fDownX - m_fUpX > 50){
                	page=page+1;
                	switch(page){
                	case 0:
                		relative_nav.setBackgroundResource(R.drawable.nav1);
                		break;
                	case 1:
                		relative_nav.setBackgroundResource(R.drawable.nav2);
                		break;
                	case 2:
                		relative_nav.setBackgroundResource(R.drawable.nav3);
                		break;
                	case 3:
                		relative_nav.setBackgroundResource(R.drawable.nav4);
                		break;
                	case 4:
                		finish();
                		break;
                	}
                }
                
                
           }
           return true;
      }
}
