package com.live.random.video.chat.activities;

/** Opened after a command-line run; it is the same finding-users screen. */
public class Activity_transition_2022 extends Activity_transition_Live {
}
