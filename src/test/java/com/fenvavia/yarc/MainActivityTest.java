package com.fenvavia.yarc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    static String rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.mainRecyclerView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(R.id.currency22)).getText())
                    .append("=").append(((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows.toString();
    }

    @Test
    public void launcherShowsFavouriteRowsAndKeypad() throws Exception {
        Activity activity = launch();

        assertEquals("EUR=0 USD=0 JPY=0", rows(activity));
        assertEquals(".", ((TextView) activity.findViewById(R.id.buttonDecimalSeparator)).getText());
        assertEquals("AC", ((TextView) activity.findViewById(R.id.buttonAC)).getText());
        assertEquals("Del", ((TextView) activity.findViewById(R.id.buttonDel)).getText());
    }
}
