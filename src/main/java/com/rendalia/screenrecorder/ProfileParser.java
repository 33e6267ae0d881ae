package com.rendalia.screenrecorder;

import android.media.MediaCodecInfo.CodecProfileLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ProfileParser {

    /**
     * Reads "Profile-Level" made of CodecProfileLevel constant names, e.g.
     * "AVCProfileHigh-AVCLevel41", or a profile alone such as "AACObjectLC" (level 0).
     * Returns null for a name that is not made of such constants.
     */
    public static CodecProfileLevel parseProfileLevel(String name) {
        String[] parts = name.split("-");
        if (parts.length > 2) {
            return null;
        }
        try {
            CodecProfileLevel profileLevel = new CodecProfileLevel();
            profileLevel.profile = constant(parts[0]);
            profileLevel.level = parts.length == 2 ? constant(parts[1]) : 0;
            return profileLevel;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static int constant(String name) throws ReflectiveOperationException {
        Field field = CodecProfileLevel.class.getField(name);
        if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
            throw new NoSuchFieldException(name);
        }
        return field.getInt(null);
    }
}
