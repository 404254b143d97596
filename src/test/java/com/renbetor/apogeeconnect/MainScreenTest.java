/*
 * Drives the main and About screens under Robolectric and checks what they show. A device saved
 * through DatabaseHandler before the main activity starts must appear as the only list row,
 * showing its alias. The About menu item must open a screen whose list items 0, 1 and 2 launch the
 * guide, the FAQ and the other-apps screens, each one checked by its title.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;

import org.junit.Test;

public class MainScreenTest extends PhoneTest
{
    @Test
    public void listsSavedSensor()
    {
        // Saved before the main screen starts, so the row is there when the screen is first shown.
        new DatabaseHandler(app).insertDevice("AA:BB:CC:DD:EE:01", "Bench PAR");
        MainActivity main = startMain();

        RecyclerView list = main.findViewById(R.id.sensorRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView alias = mainRow(main, 0).findViewById(R.id.sensorAlias);
        assertEquals("Bench PAR", alias.getText().toString());
    }

    @Test
    public void aboutOpensGuideFaqAndOtherApps()
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("Version 2.6.1", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        ListView items = about.findViewById(R.id.aboutListView);

        shadowOf(items).performItemClick(0);
        Instructions guide = follow(about, Instructions.class);
        assertEquals("Quick Start Guide", guide.getTitle().toString());
        WebView page = guide.findViewById(R.id.instructions_text_view);
        // The guide's page is passed to the WebView as data rather than loaded from a URL, so its
        // text is read back from the shadow's last loadData call.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Add"));

        shadowOf(items).performItemClick(1);
        assertEquals("Frequently Asked Questions", follow(about, Definitions.class).getTitle().toString());

        shadowOf(items).performItemClick(2);
        assertEquals("Other Apps", follow(about, OtherApps.class).getTitle().toString());
    }
}
