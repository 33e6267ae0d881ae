/*
 * Checks that ProfileParser turns a hyphen-joined pair of CodecProfileLevel constant names into a
 * CodecProfileLevel with those two values. It returns null when a name matches no constant, as
 * with an unknown level or two plain words.
 */
package com.rendalia.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo.CodecProfileLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileParserTest {

    @Test
    public void readsConstantNamesAndRejectsOthers() {
        CodecProfileLevel profileLevel = ProfileParser.parseProfileLevel("AVCProfileHigh-AVCLevel41");
        assertEquals(CodecProfileLevel.AVCProfileHigh, profileLevel.profile);
        assertEquals(CodecProfileLevel.AVCLevel41, profileLevel.level);

        assertNull(ProfileParser.parseProfileLevel("AVCProfileHigh-AVCLevel99"));
        assertNull(ProfileParser.parseProfileLevel("profile-level"));
    }
}
