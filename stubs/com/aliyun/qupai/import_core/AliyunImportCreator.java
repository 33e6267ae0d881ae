/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present. The project file is plain text, one video clip a
 * line: path, start and end in milliseconds, separated by tabs. Picture clips are left out: the
 * stand-in editor does not play pictures.
 */
package com.aliyun.qupai.import_core;

import android.content.Context;

import com.aliyun.svideo.sdk.external.struct.common.AliyunClip;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoClip;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class AliyunImportCreator {
    private AliyunImportCreator() {
    }

    /** A new, empty project each call. */
    public static AliyunIImport getImportInstance(Context context) {
        return new ProjectImport(new File(context.getFilesDir(), "aliyun_project.txt"));
    }

    private static final class ProjectImport implements AliyunIImport {
        private final File file;
        private final StringBuilder lines = new StringBuilder();

        ProjectImport(File file) {
            this.file = file;
        }

        /** The output settings travel with compose, not in the project. */
        @Override
        public void setVideoParam(AliyunVideoParam param) {
        }

        @Override
        public void addMediaClip(AliyunClip clip) {
            if (clip instanceof AliyunVideoClip) {
                lines.append(clip.source).append('\t').append(clip.startTime).append('\t').append(clip.endTime).append('\n');
            }
        }

        @Override
        public String generateProjectConfigure() {
            try (Writer writer = new FileWriter(file)) {
                writer.write(lines.toString());
            } catch (IOException e) {
                return null;
            }
            return file.getAbsolutePath();
        }
    }
}
