package com.rendalia.screenrecorder;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/** Runs in each Robolectric sandbox, on its main thread, before every test. */
public class SandboxReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Loads and initializes the file and buffer classes that Robolectric's native runtime looks
        // up on its first file or buffer call. When that lookup was the first use of a class, the
        // JVM at times failed it inside class loading (a StackOverflowError or
        // IllegalMonitorStateException) and the native runtime aborted the test JVM
        // ("JniConstants: Class not found: java/nio/FloatBuffer").
        new FileDescriptor();
        ByteBuffer.allocate(0);
        CharBuffer.allocate(0);
        ShortBuffer.allocate(0);
        IntBuffer.allocate(0);
        LongBuffer.allocate(0);
        FloatBuffer.allocate(0);
        DoubleBuffer.allocate(0);
        // A Butterknife click turns all bound clicks off until a runnable it posts has run. The main
        // looper is cleared between tests, so a click at the end of one test would leave the next
        // test's bound buttons dead.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }
}
