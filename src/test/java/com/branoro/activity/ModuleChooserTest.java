/*
 * Drives the module chooser the way another screen would: a signed-in main screen starts it for a
 * result, the test picks the Office category and then a module, and it checks the result intent. A
 * second run opens it with check boxes and one module identifier already held. It checks that this
 * row arrives ticked and stays ticked when clicked, and that ticking another row adds that row's
 * identifier to the chooser's list. Categories and modules are read through the same list view id,
 * so the `modules` helper waits until module rows show before the test touches them.
 */
package com.branoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module chooser other screens open by its action: a category, then a module, handed back to
 * the caller; with check boxes, the modules the caller already has are ticked and stay so.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleChooserTest {

    @Test
    public void categoryThenModuleHandedBack() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        // Gives the freshly signed-in main screen time to settle before the chooser is started on
        // top of it.
        host.settle(1000);

        // `false` and `null` mean no check boxes and no modules already held. The result is read
        // later from the chooser's shadow rather than through a callback.
        main.startActivityForResult(ConnectIntentBuilder.buildModuleChooser(false, null), 7);
        ModuleChooserActivity_ chooser = host.waitForScreen(ModuleChooserActivity_.class, 5000);
        final ListView categories = (ListView) chooser.findViewById(R.id.listView);
        // The category list fills after the screen opens, so the test waits up to 5 seconds for
        // the first row views before searching them.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories.getChildCount() > 0;
            }
        }, 5000));
        // Office is looked up by name rather than by a fixed position, so the test does not depend
        // on the order the categories arrive in.
        int office = row(categories, "Office");
        categories.performItemClick(null, office, office);
        final ListView modules = modules(host, chooser);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < modules.getCount(); i++) {
            names.append(((ModuleInfo) modules.getItemAtPosition(i)).getName()).append(' ');
        }
        // The loop leaves a trailing space after each name. Mail sits at position 3, which is the
        // row clicked next.
        assertEquals("To-do Tasks Schedule Mail ", names.toString());
        modules.performItemClick(null, 3, 3);
        // Picking a module without check boxes finishes the chooser at once.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The picked module comes back whole, as a Serializable under the key "widgetInfo".
        ModuleInfo chosen = (ModuleInfo) shadowOf(chooser).getResultIntent().getSerializableExtra("widgetInfo");
        assertEquals("com.branoro.mideaemail", chosen.getIdentifier());
        // Waiting for the main screen makes sure the first chooser is gone, so the wait on the
        // next line cannot return the old instance.
        host.waitForScreen(MainActivity_.class, 5000);

        // with check boxes: what the caller already has is ticked and cannot be unticked
        ArrayList<String> have = new ArrayList<String>();
        have.add("com.branoro.mip.todo");
        // `true` turns on check boxes; `have` holds the identifiers the caller already has.
        main.startActivityForResult(ConnectIntentBuilder.buildModuleChooser(true, have), 7);
        chooser = host.waitForScreen(ModuleChooserActivity_.class, 5000);
        final ListView categories2 = (ListView) chooser.findViewById(R.id.listView);
        // Unlike the first run, this wait is not asserted. If it times out, the `row` lookup fails
        // instead, with the names it did see.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories2.getChildCount() > 0;
            }
        }, 5000);
        office = row(categories2, "Office");
        categories2.performItemClick(null, office, office);
        ListView boxes = modules(host, chooser);
        // Children 0 and 1 are To-do and Tasks, matching the order asserted for the first run.
        CheckBox todo = (CheckBox) boxes.getChildAt(0).findViewById(R.id.checkbox);
        CheckBox tasks = (CheckBox) boxes.getChildAt(1).findViewById(R.id.checkbox);
        assertTrue(todo.isChecked());
        assertFalse(tasks.isChecked());
        // The row view is passed so the click can reach its check box; clicking the held row must
        // leave it ticked.
        boxes.performItemClick(boxes.getChildAt(0), 0, 0);
        boxes.performItemClick(boxes.getChildAt(1), 1, 1);
        assertTrue(todo.isChecked());
        assertTrue(tasks.isChecked());
        // The list holds the held identifier followed by the newly ticked one.
        assertEquals("[com.branoro.mip.todo, com.branoro.msd.taskManagerNew]", chooser.getWidList().toString());
    }

    /** The position of the category of this name (the stand-in serves more than fit on the screen). */
    private static int row(ListView list, String name) {
        // The names are collected only for the failure message.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            String n = ((CategoryInfo) list.getItemAtPosition(i)).getName();
            if (name.equals(n)) {
                return i;
            }
            names.append(n).append(' ');
        }
        throw new AssertionError("no " + name + " in " + names);
    }

    /**
     * Waits up to 5 seconds until the list under `R.id.listView` shows module rows, recognised by
     * a first row starting with "[To-do]". Because the same id held the categories, a child count
     * alone would pass too early. On timeout it still returns the view, and the caller's asserts
     * fail.
     */
    private static ListView modules(AndroidHost host, final Activity chooser) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView l = (ListView) chooser.findViewById(R.id.listView);
                // The null check covers a moment when the activity has no view under that id,
                // which is why the view is looked up again on each poll and once more on return.
                return l != null && l.getChildCount() > 0 && AndroidHost.text(l).startsWith("[To-do]");
            }
        }, 5000);
        return (ListView) chooser.findViewById(R.id.listView);
    }
}
