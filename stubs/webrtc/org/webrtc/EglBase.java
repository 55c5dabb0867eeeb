// Stand-in for the WebRTC engine (its native library cannot load on a JVM), on the test class path only, ahead
// of the real org.webrtc package that the app compiles against. See PeerConnection for what it does.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
