/*
 * Shows a screen built from the activity_livecourse layout when the activity is created, with no
 * other setup.
 */
package com.evvino.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evvino.R;

public class LiveCourseActivity extends Activity{

    private String url_courses = "http://www.courses.example/m/column/oral/course-ios.html";
    private String url_buy = "http://www.courses.example/order/pay/bymobile.aspx?subproductid=7104&payouttypeid=1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this superclass call; leaving it out makes the framework throw
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livecourse);
    }

}
