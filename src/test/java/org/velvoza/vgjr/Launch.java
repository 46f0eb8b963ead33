package org.velvoza.vgjr;

import android.view.View;

import org.junit.Test;

/**
 * The app's start here (not part of the default test run): mvn -B test -Dtest=Launch. AppTestBase
 * does the host's part; this starts ListActivity from the launcher intent and prints the screen.
 */
public class Launch extends AppTestBase {

    @Test
    public void start() throws Exception {
        ListActivity list = launch().get();
        StringBuilder screen = new StringBuilder("\n== " + text(list, R.id.toolbar_action) + " | " + text(list, R.id.toolbar_title) + "\n");
        View row;
        // row returns null past the last session, which ends the loop. Only rows that fit the 1000
        // x 2000 layout are printed.
        for (int i = 0; (row = row(list, R.id.listSessions, i)) != null; i++) {
            screen.append(text(row, R.id.state_text)).append(" - ").append(text(row, R.id.state_sub_text)).append(" - ").append(text(row, R.id.creation_date)).append('\n');
        }
        System.out.println(screen);
    }
}
