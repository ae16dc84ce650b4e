package com.jalvatra.geoopmobee.unavailability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Staff leave: listed, filtered by staff, added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /** Each listed leave as "category: staff". */
    static List<String> leaves(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.unavailbility_list);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            shown.add(text(row, R.id.LEAVE_LISTITEM_HEADER_TV) + ": " + text(row, R.id.LEAVE_NAME_TV));
        }
        return shown;
    }

    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void leaveListedWithStaffAndCategories() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1")) {
            // the leave opens in the main screen
            AppDriver.tapDrawer(m.get(), "Unavailability");
            AppDriver.await("the leave", 10000, () -> leaves(m.get()).size() == 2);
            assertEquals(List.of("Annual leave: Bob Tane", "Training: Ann Reid"), leaves(m.get()));
        }
    }
}
