/*
 * Shows the session's fingers in a two-line list and opens a CaptureFragment for the finger
 * tapped. The list is fed by a LiveData query on the session table. When that query comes back
 * empty, the activity first inserts one finger per name in the finger_names array. Room then runs
 * the query again, and the observer fills the list with the new rows.
 */
package com.zenvino.insyt.secugenfingerprint;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zenvino.insyt.secugenfingerprint.db.AppViewModel;
import com.zenvino.insyt.secugenfingerprint.db.Repository;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;
import com.zenvino.insyt.secugenfingerprint.fragments.CaptureFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The start: lists the fingers of the session, and opens the capture screen of the one tapped.
 * A session with no fingers yet is given the ten fingers first.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the rows of the last query result. The click listener reads the tapped finger back out
     * of it by position.
     */
    private ArrayAdapter<FingerPrintTemp> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // simple_list_item_2 gives two text views: text1 shows the name, text2 shows the state
        // line.
        mAdapter = new ArrayAdapter<FingerPrintTemp>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A skipped finger shows its reason. Otherwise a quality of 0 leaves the second
                // line empty, and any other quality is shown as its number.
                FingerPrintTemp finger = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(finger.getFinger_name());
                // The finger's state: skipped with its reason, or the quality of its capture.
                ((TextView) view.findViewById(android.R.id.text2)).setText(finger.isSkip()
                        ? getString(R.string.skipped, finger.getSkip_reason())
                        : finger.getQuality() != 0 ? getString(R.string.quality_value, String.valueOf(finger.getQuality())) : "");
                return view;
            }
        };
        ListView list = findViewById(R.id.finger_list);
        list.setAdapter(mAdapter);
        // The item passed on is the same row object the adapter holds, so the capture screen sees
        // the stored fields as they were last read.
        list.setOnItemClickListener((parent, view, position, id) -> openCapture(mAdapter.getItem(position)));

        AppViewModel viewModel = ViewModelProviders.of(this).get(AppViewModel.class);
        viewModel.getAllFingerPrintsTemps().observe(this, fingers -> {
            // On an empty table the insert is started, and this pass then clears the list and adds
            // nothing. The refill comes on the next emission, once the insert has changed the
            // tracked table.
            if (fingers.isEmpty()) {
                new Repository(getApplication()).insertAllFingerTempFingerPrints(newSession());
            }
            // The list is rebuilt from scratch on each emission, so rows deleted in the database
            // also leave the list.
            mAdapter.clear();
            mAdapter.addAll(fingers);
        });
    }

    /**
     * Builds a fresh row for each name in the array, in array order.
     */
    private List<FingerPrintTemp> newSession() {
        String[] names = getResources().getStringArray(R.array.finger_names);
        List<FingerPrintTemp> fingers = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            FingerPrintTemp finger = new FingerPrintTemp();
            // Ids count from 1, so ten names give ids 1 to 10. Since the insert replaces on
            // conflict, a second call would overwrite the same ids rather than add rows.
            finger.setId(i + 1);
            // Each finger gets a new random uuid, which the delete and update queries later match
            // on.
            finger.setUuid(UUID.randomUUID().toString());
            finger.setFinger_name(names[i]);
            finger.setPlaceholder(R.drawable.finger_placeholder);
            finger.setPlaceholder_good(R.drawable.finger_good);
            finger.setPlaceholder_poor(R.drawable.finger_poor);
            finger.setPlaceholder_rejected(R.drawable.finger_rejected);
            fingers.add(finger);
        }
        return fingers;
    }

    /**
     * The fragment is added over the container and put on the back stack, so Back removes it and
     * returns to this list.
     */
    private void openCapture(FingerPrintTemp finger) {
        CaptureFragment fragment = new CaptureFragment();
        fragment.setFinger(finger);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
