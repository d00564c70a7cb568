/*
 * Exercises the Repository against a fresh database in each test, in two groups. The first covers
 * stored prints: insert, list, exclude by uuid, look up by response and sub-response id, and
 * delete. The second covers the per-session temporary finger rows: bulk insert, a skip, a capture
 * update and clearing. Every LiveData result is read straight away through value. This works
 * because setUp makes the database and LiveData work run on the calling thread.
 */
package com.zenvino.insyt.secugenfingerprint.db;

import static com.zenvino.insyt.secugenfingerprint.db.TestDatabase.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private Repository repository;

    @Before
    public void setUp() throws Exception {
        // Runs before the Repository is built, so the Repository sees the cleared database
        // singleton and the synchronous executors.
        TestDatabase.reset();
        repository = new Repository(RuntimeEnvironment.getApplication());
    }

    /**
     * The one data byte is enough to tell records apart when the test reads them back.
     */
    private static FingerPrint stored(String uuid, String response, String subResponse, byte data) {
        FingerPrint fingerPrint = new FingerPrint();
        fingerPrint.setUuid(uuid);
        fingerPrint.setResponse_id(response);
        fingerPrint.setSub_response_id(subResponse);
        fingerPrint.setData(new byte[]{data});
        return fingerPrint;
    }

    /**
     * Placeholder 7 is a marker that sessionFingers checks is still there after the skip is
     * written.
     */
    private static FingerPrintTemp temp(int id, String uuid) {
        FingerPrintTemp finger = new FingerPrintTemp();
        finger.setId(id);
        finger.setUuid(uuid);
        finger.setFinger_name("finger " + id);
        finger.setPlaceholder(7);
        return finger;
    }

    @Test
    public void storedFingerprints() {
        // Two of the four inserts use uuid "c"; the sizes of 3 below show that the second one
        // replaced the first instead of adding a row.
        repository.insertFingerPrint(stored("a", "r1", "s1", (byte) 1));
        repository.insertFingerPrint(stored("b", "r1", null, (byte) 2));
        repository.insertFingerPrint(stored("c", "r2", "s1", (byte) 3));
        repository.insertFingerPrint(stored("c", "r2", "s2", (byte) 4));

        assertEquals(3, value(repository.getAllFingerprints()).size());
        assertEquals(3, value(repository.getFingerprintData()).size());
        // Excluding "a" leaves b and c, and the first of them is b, with data {2}.
        List<FingerData> others = value(repository.getAllFingerprintsExclude("a"));
        assertEquals(2, others.size());
        assertArrayEquals(new byte[]{2}, others.get(0).getData());
        // An empty sub id matches both r1 records, a with s1 and b with null, while "s1" matches a
        // alone.
        assertEquals(2, value(repository.getFingerprintsByResID("r1", "")).size());
        assertEquals(1, value(repository.getFingerprintsByResID("r1", "s1")).size());
        // Under r2 only the replacing "c" record is left, so its sub id is s2.
        assertEquals("s2", value(repository.getFingerprintsByResID("r2", null)).get(0).getSub_response_id());

        // deleteFinger returns the number of rows it removed: 1 the first time and 0 once the uuid
        // is gone.
        assertEquals(1, repository.deleteFinger("a"));
        assertEquals(0, repository.deleteFinger("a"));
        // "none" matches no record and raises no error; b goes, so only c is left.
        repository.deleteFingerPrintByResponses(Arrays.asList("r1", "none"));
        assertEquals(1, value(repository.getAllFingerprints()).size());
        repository.deleteAll();
        assertTrue(value(repository.getAllFingerprints()).isEmpty());
    }

    @Test
    public void sessionFingers() {
        repository.insertAllFingerTempFingerPrints(Arrays.asList(temp(1, "u1"), temp(2, "u2")));

        FingerPrintTemp skipped = temp(1, "u1");
        skipped.setSkip(true);
        skipped.setSkip_reason("Finger missing");
        skipped.setSet(1);
        // Row 1 already exists, and the reads below show that the skip fields are written while
        // placeholder 7 is kept and data stays null.
        repository.addFingerPrintTemp(skipped);

        FingerPrintTemp captured = temp(2, "u2");
        captured.setData(new byte[]{9});
        captured.setQuality(85);
        captured.setTemplate("CQ==");
        captured.setSet(1);
        captured.setSkip(true);
        // Although captured sets skip, the row reads back with skip false, so this update writes
        // the capture fields but not the skip flag.
        repository.updateFingerPrintTemp(captured);

        List<FingerPrintTemp> fingers = value(repository.getAllFingerPrintsTemps());
        // Still two rows: the add and the update changed rows 1 and 2 and added none.
        assertEquals(2, fingers.size());
        FingerPrintTemp first = fingers.get(0);
        assertTrue(first.isSkip());
        assertEquals("Finger missing", first.getSkip_reason());
        assertEquals(7, first.getPlaceholder());
        assertNull(first.getData());
        FingerPrintTemp second = fingers.get(1);
        assertArrayEquals(new byte[]{9}, second.getData());
        assertEquals(85, second.getQuality());
        assertEquals("CQ==", second.getTemplate());
        assertEquals(1, second.getSet());
        assertEquals(false, second.isSkip());

        // deleteAllTempFingers returns how many rows it removed, here both.
        assertEquals(2, repository.deleteAllTempFingers());
        assertTrue(value(repository.getAllFingerPrintsTemps()).isEmpty());
    }
}
