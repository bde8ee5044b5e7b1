/*
 * Starts MainActivity through Robolectric's full setup and prints to standard output several
 * things: the instruction text, the hint of each of the five host fields, and whether the
 * raspberry image, the progress bar and the host-field group are visible. It asserts nothing, so
 * it passes whatever the screen shows.
 */
package com.lordazo.raspberry;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's part: starts MainActivity as the device would and prints what the screen shows.
 * Run with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // setup() takes the activity to the resumed state before anything is read, and the try
        // block closes the controller once printing ends.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            System.out.println("Instructions: " + activity.instructions.getText());
            StringBuilder hints = new StringBuilder();
            // Four address fields, then the port. Each hint is preceded by a space, so the line
            // after "Host hints:" reads as five space-separated values.
            for (EditText field : new EditText[]{activity.ip1, activity.ip2, activity.ip3, activity.ip4, activity.port}) {
                hints.append(' ').append(field.getHint());
            }
            System.out.println("Host hints:" + hints);
            System.out.println("Raspberry visible: " + (activity.raspberry.getVisibility() == View.VISIBLE));
            System.out.println("Progress bar visible: " + (activity.progressBar.getVisibility() == View.VISIBLE));
            System.out.println("Host fields visible: " + (activity.ip.getVisibility() == View.VISIBLE));
        }
    }
}
