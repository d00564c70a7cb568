/*
 * Launches MainActivity on a reset test database and checks the finger list it shows: ten rows for
 * the ten fingers, a skipped finger's reason kept across a new launch without adding rows, and a
 * tap opening that finger's capture screen.
 */
package com.zenvino.insyt.secugenfingerprint;

import static com.zenvino.insyt.secugenfingerprint.db.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvino.insyt.secugenfingerprint.db.Repository;
import com.zenvino.insyt.secugenfingerprint.db.TestDatabase;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the row view through the adapter with no view to reuse and returns the text of the
     * given child view.
     */
    private static String row(ListView list, int position, int textId) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void listsTheTenFingersOfTheSessionAndOpensTheTappedOne() throws Exception {
        TestDatabase.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.finger_list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Right thumb", row(list, 0, android.R.id.text1));
        assertEquals("Left little finger", row(list, 9, android.R.id.text1));

        // A session that has its fingers keeps them, with their state.
        Repository repository = new Repository(RuntimeEnvironment.getApplication());
        List<FingerPrintTemp> fingers = value(repository.getAllFingerPrintsTemps());
        // Index 2, the third row, is marked skipped with a reason and saved back.
        fingers.get(2).setSkip(true);
        fingers.get(2).setSkip_reason("Finger missing");
        repository.addFingerPrintTemp(fingers.get(2));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.finger_list);
        // The second launch keeps the ten stored fingers instead of adding another ten.
        assertEquals(10, value(repository.getAllFingerPrintsTemps()).size());
        assertEquals("Skipped: Finger missing", row(list, 2, android.R.id.text2));

        shadowOf(list).performItemClick(3);
        // Idling runs the work the click posted to the main looper, so the finger name is set
        // before it is read; position 3 is the right ring finger.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Right ring finger", ((TextView) activity.findViewById(R.id.finger_name)).getText().toString());
    }
}
