/*
 * Launches the app under Robolectric through Installation.start, after putting one entry into the
 * FileOfOffsets preferences. It prints the registered activity, its title, its content views and
 * the FileOfOffsets and FileOfLengths tables held by SocialNetwork_Facebook. It then adds a
 * length, pauses and stops the activity, waits, and prints both tables as AppWrapper.loadTable
 * reads them back.
 */
package com.solsatra.android2d.socialnetwork;

import android.content.Context;
import android.view.ViewGroup;

import com.solsatra.android.wrapper.AppWrapper;
import com.solsatra.android.wrapper.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The README's start: launches the app in Robolectric as its host does, and prints what happens. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // What an earlier run of the app saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("FileOfOffsets", Context.MODE_PRIVATE)
                .edit().putInt("level1.pak", 4096).commit();

        ActivityController<AppWrapper> controller = Installation.start(null);
        AppWrapper app = controller.get();
        // registered is true only when the static AppWrapper.getActivity() is the very object the
        // controller created.
        System.out.println("started: " + AppWrapper.getActivity().getLocalClassName() + ", registered: " + (AppWrapper.getActivity() == app));
        ViewGroup content = app.findViewById(android.R.id.content);
        System.out.println("shows: title \"" + app.getTitle() + "\", " + content.getChildCount() + " views of its own");
        System.out.println("loaded FileOfOffsets: " + SocialNetwork_Facebook.fileOffsets + ", FileOfLengths: " + SocialNetwork_Facebook.fileLengths);

        // Changes a table after start, so the second printout shows whether stopping wrote it.
        SocialNetwork_Facebook.fileLengths.put("level1.pak", 512);
        controller.pause().stop();
        Thread.sleep(500);
        System.out.println("saved FileOfOffsets: " + AppWrapper.loadTable("FileOfOffsets") + ", FileOfLengths: " + AppWrapper.loadTable("FileOfLengths"));
    }
}
