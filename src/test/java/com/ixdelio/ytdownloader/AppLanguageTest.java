/*
 * Builds DownloadsActivity twice under Robolectric. The first build has no saved language and must
 * report the sandbox default "en". The second comes after "bn" is stored under "lang" in the
 * "vd_lang" preferences, and its configuration must report "bn".
 */
package com.ixdelio.ytdownloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LocaleHelper.apply in every screen applies the saved app language. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    @Test
    public void savedLanguageIsAppliedAndNoneLeavesTheDeviceDefault() {
        DownloadsActivity none = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals("en", none.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // commit writes synchronously, so the value is stored before the second activity is
        // created and reads it.
        none.getSharedPreferences("vd_lang", Context.MODE_PRIVATE).edit().putString("lang", "bn").commit();
        DownloadsActivity saved = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals("bn", saved.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
