/*
 * Runs the single start test through JUnitCore, so the class can be launched as a program. The
 * test grants permissions, builds MainActivity to the resumed state and prints the visible view
 * tree. It then pauses, stops and destroys the activity, printing a marker line after the first
 * and last steps.
 */
package com.norritec.app.portable.kasirtoko;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program in its host (Robolectric): takes MainActivity through its lifecycle and prints
 * what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // The exit code is 0 only if the start test passed, otherwise 1.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Granted before setup, so the screen is printed as it appears with permissions already
        // held.
        TestSupport.grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== " + controller.get().getClass().getSimpleName() + " (resumed) ==");
        print(controller.get().getWindow().getDecorView(), "");
        controller.pause().stop().destroy();
        System.out.println("== destroyed ==");
    }

    /**
     * Depth-first, two spaces deeper per level; a view that is not VISIBLE is skipped along with
     * its children. TextViews, including buttons and checkboxes, print their text, and checkboxes
     * also print [x] or [ ]. Other leaf views print only their class name, and groups print only
     * their children.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String state = v instanceof CheckBox ? (((CheckBox) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + v.getClass().getSimpleName() + state + ": " + ((TextView) v).getText());
        } else if (!(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
