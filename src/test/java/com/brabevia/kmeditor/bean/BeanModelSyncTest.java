/*
 * Builds BeanModel objects by hand or from a cloud-list JSON entry and checks the flag each one
 * holds afterwards. The cases show that CheckSync returns false only when both sides already
 * match, and true whenever an action is needed.
 */
package com.brabevia.kmeditor.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decisions of the two-way label sync (personal/file/KMLocalFileActivity): by the cloud flag, the MD5 and the time. */
@RunWith(RobolectricTestRunner.class)
public class BeanModelSyncTest {

    /**
     * Sets all four inputs the sync decision compares: the local MD5 and file time, and the cloud
     * MD5 and time.
     */
    private static BeanModel local(String md5, String time, String cloudMd5, String cloudTime) {
        BeanModel m = new BeanModel();
        m.setLocalMd5(md5);
        m.setFileTime(time);
        m.setCloudMd5(cloudMd5);
        m.setCloudTime(cloudTime);
        return m;
    }

    @Test
    public void cloudListFlagsMarkCloudOnlyOrDeleted() throws Exception {
        // In the cloud list, flag 1 must map to cloud-only and flag 0 to deleted.
        assertEquals(BeanModel.FILE_CLOUD_ONLY, new BeanModel(new JSONObject("{\"fileId\":\"a\",\"flag\":1}")).getFlag());
        assertEquals(BeanModel.FILE_CLOUD_DELETED, new BeanModel(new JSONObject("{\"fileId\":\"a\",\"flag\":0}")).getFlag());
    }

    @Test
    public void sameContentIsSyncedOtherwiseTheNewerSideWins() {
        String md5 = "0123456789abcdef0123456789abcdef";
        // The cloud MD5 is the local one upper-cased, so the contents count as the same whatever
        // the letter case. The later cloud time then makes no difference.
        BeanModel same = local(md5, "2026-01-01 10:00:00", md5.toUpperCase(), "2026-01-02 10:00:00");
        assertFalse(same.CheckSync());
        assertEquals(BeanModel.FILE_SYNCED, same.getFlag());

        // The MD5s differ and the cloud time is a day later, so the cloud side wins.
        BeanModel cloudNewer = local(md5, "2026-01-01 10:00:00", "ffff", "2026-01-02 10:00:00");
        assertTrue(cloudNewer.CheckSync());
        assertEquals(BeanModel.FILE_CLOUD_NEWER, cloudNewer.getFlag());

        // Now the local time is a day after the cloud's, so the local side wins.
        BeanModel localNewer = local(md5, "2026-01-03 10:00:00", "ffff", "2026-01-02 10:00:00");
        assertTrue(localNewer.CheckSync());
        assertEquals(BeanModel.FILE_LOCAL_NEWER, localNewer.getFlag());

        // With no local MD5 and no local time, the file counts as existing only in the cloud, not
        // as an older local copy.
        BeanModel notHere = local("", "", "ffff", "2026-01-02 10:00:00");
        assertTrue(notHere.CheckSync());
        assertEquals(BeanModel.FILE_CLOUD_ONLY, notHere.getFlag());
    }
}
