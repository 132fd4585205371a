// Stand-in for org.webrtc.SurfaceViewRenderer of Google's WebRTC library (native code that cannot run on this host): only the members the app calls.
// A plain SurfaceView that draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {}

    public void release() {}
}
