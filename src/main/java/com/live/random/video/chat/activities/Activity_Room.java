/*
 * Shows the room screen and makes each of its eight room views open Activity_transition_Live on a
 * tap. The room that was tapped is not passed on, so all eight lead to the same screen.
 */
package com.live.random.video.chat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.live.random.video.chat.R;

/** The launcher: a tap on a room starts the search for a partner. */
public class Activity_Room extends Activity {
    private static final int[] ROOMS = {R.id.room1, R.id.room2, R.id.room3, R.id.room4,
            R.id.room5, R.id.room6, R.id.room7, R.id.room8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        for (int room : ROOMS) {
            findViewById(room).setOnClickListener(
                    v -> startActivity(new Intent(Activity_Room.this, Activity_transition_Live.class)));
        }
    }
}
