package com.evvino.activity;

/**
 * Base of the study screen (StudyActivity); it is a CustomActivity whose screen may turn.
 */
public class CustomRotateActivity extends CustomActivity {
}
