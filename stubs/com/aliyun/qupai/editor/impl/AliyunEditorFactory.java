/*
 * Part of a stand-in for the Aliyun short-video SDK (com.aliyun.*), which no registry here serves.
 * Only the members this app calls are present. See ProjectEditor for what the editor does.
 */
package com.aliyun.qupai.editor.impl;

import android.net.Uri;

import com.aliyun.editor.EditorCallBack;
import com.aliyun.qupai.editor.AliyunIEditor;

public final class AliyunEditorFactory {
    private AliyunEditorFactory() {
    }

    public static AliyunIEditor creatAliyunEditor(Uri projectUri, EditorCallBack callback) {
        return new ProjectEditor(projectUri.getPath(), callback);
    }
}
