package com.rendalia.screenrecorder;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test, on the sandbox's main thread, loads and initializes the file and buffer classes
 * that Robolectric's native runtime looks up on its first file or buffer call. When that lookup was
 * the first use of a class, the JVM at times failed it inside class loading (a StackOverflowError or
 * IllegalMonitorStateException) and the native runtime aborted the test JVM
 * ("JniConstants: Class not found: java/nio/FloatBuffer").
 */
public class NativeClassPreload implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        new FileDescriptor();
        ByteBuffer.allocate(0);
        CharBuffer.allocate(0);
        ShortBuffer.allocate(0);
        IntBuffer.allocate(0);
        LongBuffer.allocate(0);
        FloatBuffer.allocate(0);
        DoubleBuffer.allocate(0);
    }
}
