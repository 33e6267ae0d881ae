/*
 * Base for the editor's option panels: each of the four FrameLayout constructors stores the
 * context and then calls initView, so a subclass builds its content in one place whichever
 * constructor inflation uses. getUiEditorPage makes each subclass report an EditPage.
 */
package com.rendalia.screenrecorder.alivideo.effects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.rendalia.screenrecorder.alivideo.effects.page.EditPage;

/**
 * Base of the option panels of the editor's pages. initView runs from the constructor, before the
 * subclass's own field initialisers.
 */
public abstract class BaseChooserView extends FrameLayout {
    protected Context context;

    public BaseChooserView(Context context) {
        super(context);
        this.context = context;
        // The context is assigned first so initView can use either its argument or this field.
        initView(context);
    }

    public BaseChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public BaseChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    public BaseChooserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView(context);
    }

    protected abstract void initView(Context context);

    protected abstract EditPage getUiEditorPage();
}
