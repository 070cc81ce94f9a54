/*
 * Draws a texture as one textured quad in an OpenGL ES 2.0 context, placed and cropped on a canvas
 * by a chosen layout. Setup compiles the shader programs. setCanvasSize and the layout setters
 * record sizes, rotation and layout and raise mRemakeMesh. On the next drawFrame or drawOESFrame
 * the interleaved vertex buffer is rebuilt, and then a four-vertex triangle strip is drawn. Mode 0
 * fits or crops the texture into a GetLayoutRule rectangle, mode 1 places it at its own pixel size
 * with margins, and mode 2 spreads it over a GetSatelliteLayoutRule rectangle as given. Setup, the
 * draws and release need the GL context current on the calling thread.
 */
package com.solritec.golivecast.player;

import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import sg.quavatra.tl_gleslibrary.TL_EglUtil;

public class BasePlayer {
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats (x, y, z, u, v), so consecutive vertices sit 20 bytes apart. The
     * UV offset 3 counts floats, not bytes, because the draw methods apply it through
     * FloatBuffer.position.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Full-canvas quad in triangle-strip order (bottom-left, bottom-right, top-left, top-right in
     * clip space), used until the first mesh rebuild.
     */
    private final float[] mTriangleVerticesData = {
        -1.0f, -1.0f, 0, 0.f, 0.f,
         1.0f, -1.0f, 0, 1.f, 0.f,
        -1.0f,  1.0f, 0, 0.f, 1.f,
         1.0f,  1.0f, 0, 1.f, 1.f};

    /**
     * Direct, native-order buffer that glVertexAttribPointer reads from; UpdateMeshRenderer swaps
     * in a newly allocated buffer on each rebuild.
     */
    private FloatBuffer mTriangleVertices;

    /**
     * Passes positions through unchanged, so the mesh coordinates must already be clip-space
     * values in -1..1. The two-float UV attribute leaves the vec4's other components at their GL
     * defaults, and only xy is used.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "varying vec2 vTextureCoord;\n" +
        "void main() {\n" +
        "    gl_Position = aPosition;\n" +
        "    vTextureCoord = aTextureCoord.xy;\n" +
        "}\n";

    /**
     * Samples an ordinary GL_TEXTURE_2D; drawFrame uses it.
     */
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n";

    /**
     * Same as FRAGMENT_SHADER but with an external sampler, which a texture bound to
     * GL_TEXTURE_EXTERNAL_OES, as in drawOESFrame, needs.
     */
    private static final String OESFRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n";

    /**
     * OESFRAGMENT_SHADER through a plain smoothing filter (the camera's beauty mode): the average
     * of the texel and its four neighbours, 1/500 of the picture away.
     */
    private static final String SMOOTHOESFRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "void main() {\n" +
        "    vec2 dx = vec2(0.002, 0.0);\n" +
        "    vec2 dy = vec2(0.0, 0.002);\n" +
        "    gl_FragColor = (texture2D(sTexture, vTextureCoord) + texture2D(sTexture, vTextureCoord + dx)\n" +
        "        + texture2D(sTexture, vTextureCoord - dx) + texture2D(sTexture, vTextureCoord + dy)\n" +
        "        + texture2D(sTexture, vTextureCoord - dy)) / 5.0;\n" +
        "}\n";

    /**
     * Program and attribute locations for drawFrame, filled by Setup; release zeroes the program
     * id.
     */
    private int mDefaultProgram;
    private int maDefaultPositionHandle;
    private int maDefaultTextureHandle;

    /**
     * Program and attribute locations for drawOESFrame; Setup forces the same locations onto
     * mSmoothOESProgram.
     */
    private int mOESProgram;
    private int maOESPositionHandle;
    private int maOESTextureHandle;
    // Drawn instead of mOESProgram while mSmooth is set, with the same attribute locations.
    private int mSmoothOESProgram;
    /**
     * Volatile so another thread can switch the filter; drawOESFrame reads it once per frame when
     * choosing the program.
     */
    protected volatile boolean mSmooth;

    /**
     * Raised by setCanvasSize and by each layout setter when its mode or value changes; the next
     * draw call rebuilds the vertex buffer and clears it.
     */
    protected boolean mRemakeMesh;
    /**
     * When set, util_setVertex flips u so the picture is mirrored left to right. It is read only
     * during a rebuild, so a change shows after the next one.
     */
    protected boolean mMirror;
    /**
     * Chooses fit-inside over fill-and-crop in mode 0 and in the default satellite type. No code
     * here raises mRemakeMesh when it changes, so it takes effect at the next rebuild.
     */
    public boolean isLetterBox;

    /**
     * Canvas in pixels, the space the layout rectangles are measured in. Both sizes must be set
     * before a rebuild runs, since UpdateMeshRenderer reads them without null checks.
     */
    protected Size mCanvasSize;
    protected Size mTextureSize;
    /**
     * Only 90 and 180 get their own texture mapping; any other value draws with the unrotated
     * mapping.
     */
    public int mRotation = 0;

    /**
     * 0 for the plain layout, 1 for telop, 2 for satellite, as set by the three setters; picks the
     * rectangle function in UpdateMeshRenderer.
     */
    private int mLayoutMode;

    /**
     * mLayoutType is read in modes 0 and 2, mHLayoutType and mVLayoutType only in mode 1.
     */
    protected int mLayoutType;
    protected int mHLayoutType;
    protected int mVLayoutType;

    /**
     * Uploads the default quad so that a draw before any setCanvasSize still has a buffer to read.
     * Native byte order is needed because GL reads the bytes directly.
     */
    public BasePlayer() {
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(mTriangleVerticesData).position(0);
    }

    /**
     * Deletes each program once and zeroes its id, so a second call does nothing. The same GL
     * context must be current, and Setup must run again before the next draw.
     */
    public void release() {
        if (mDefaultProgram != 0) {
            GLES20.glDeleteProgram(mDefaultProgram);
            mDefaultProgram = 0;
        }
        if (mOESProgram != 0) {
            GLES20.glDeleteProgram(mOESProgram);
            mOESProgram = 0;
        }
        if (mSmoothOESProgram != 0) {
            GLES20.glDeleteProgram(mSmoothOESProgram);
            mSmoothOESProgram = 0;
        }
    }

    /**
     * Compiles the three programs in the current GL context and looks up the attribute locations
     * the draw methods pass to glVertexAttribPointer.
     */
    public void Setup() {
        mDefaultProgram = TL_EglUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maDefaultPositionHandle = GLES20.glGetAttribLocation(mDefaultProgram, "aPosition");
        maDefaultTextureHandle = GLES20.glGetAttribLocation(mDefaultProgram, "aTextureCoord");
        mOESProgram = TL_EglUtil.createProgram(VERTEX_SHADER, OESFRAGMENT_SHADER);
        maOESPositionHandle = GLES20.glGetAttribLocation(mOESProgram, "aPosition");
        maOESTextureHandle = GLES20.glGetAttribLocation(mOESProgram, "aTextureCoord");
        mSmoothOESProgram = TL_EglUtil.createProgram(VERTEX_SHADER, SMOOTHOESFRAGMENT_SHADER);
        // glBindAttribLocation only takes effect at the next link, so the smooth program is linked
        // again. It then has the same locations as mOESProgram, and drawOESFrame can use
        // maOESPositionHandle and maOESTextureHandle with either program.
        GLES20.glBindAttribLocation(mSmoothOESProgram, maOESPositionHandle, "aPosition");
        GLES20.glBindAttribLocation(mSmoothOESProgram, maOESTextureHandle, "aTextureCoord");
        GLES20.glLinkProgram(mSmoothOESProgram);
    }

    /**
     * Does not compare with the old values, so every call forces a rebuild on the next draw.
     */
    public void setCanvasSize(Size canvasSize, Size textureSize, int rotation) {
        mCanvasSize = canvasSize;
        mTextureSize = textureSize;
        mRotation = rotation;
        mRemakeMesh = true;
    }

    /**
     * mLayoutType is shared with setSatelliteLayoutType. The mesh is marked for rebuild when the
     * layout mode or the type value changes.
     */
    public void setLayoutType(int type) {
        if (mLayoutMode != 0) {
            mLayoutMode = 0;
            mRemakeMesh = true;
        }
        if (mLayoutType != type) {
            mLayoutType = type;
            mRemakeMesh = true;
        }
    }

    /**
     * Selects mode 1 and stores its own horizontal and vertical types, leaving mLayoutType as it
     * was.
     */
    public void setTelopLayoutType(int h_type, int v_type) {
        if (mLayoutMode != 1) {
            mLayoutMode = 1;
            mRemakeMesh = true;
        }
        if (mHLayoutType != h_type) {
            mHLayoutType = h_type;
            mRemakeMesh = true;
        }

        if (mVLayoutType != v_type) {
            mVLayoutType = v_type;
            mRemakeMesh = true;
        }
    }

    /**
     * Selects mode 2. It shares mLayoutType with setLayoutType, so switching modes with the same
     * type number rebuilds only because the mode changed.
     */
    public void setSatelliteLayoutType(int type) {
        if (mLayoutMode != 2) {
            mLayoutMode = 2;
            mRemakeMesh = true;
        }
        if (mLayoutType != type) {
            mLayoutType = type;
            mRemakeMesh = true;
        }
    }

    /**
     * The int casts truncate toward zero, and right and bottom come from the float sums, so the
     * width and height can differ by one from (int)w. Example: y 656.25 and h 607.5 give top 656
     * and bottom (int)1263.75 = 1263.
     */
    private Rect MakeRect(float x, float y, float w, float h) {
        return new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));
    }

    /**
     * Keeps the texture at its own pixel size and only positions it, with a margin of 10% of the
     * canvas edge, and nothing clamps it to the canvas. Type 0 centres, type 1 keeps the margin
     * from the left or top, and any other value keeps it from the right or bottom. Example: canvas
     * 1920x1080, texture 400x100, horizontal type 2: x = 1920 - 400 - 192 = 1328.
     */
    private Rect GetTelopLayoutRule(Size ReqSize) {
        float x, y, w = 0, h = 0;

        w = ReqSize.getWidth();
        h = ReqSize.getHeight();

        x = mCanvasSize.getWidth() * 0.10f;
        switch (mHLayoutType) {
        // The difference is taken in ints and then divided by 2.0, so an odd difference keeps its
        // half pixel until MakeRect truncates it.
        case 0: x = (float)((mCanvasSize.getWidth() - ReqSize.getWidth()) / 2.0); break;
        case 1: x += 0; break;
        default:x = (float)(mCanvasSize.getWidth() - ReqSize.getWidth() - x); break;
        }

        y = mCanvasSize.getHeight() * 0.10f;
        switch (mVLayoutType) {
            case 0: y = (float)((mCanvasSize.getHeight() - ReqSize.getHeight()) / 2.0); break;
            case 1: y += 0; break;
            default:y = (float)(mCanvasSize.getHeight() - ReqSize.getHeight() - y); break;
        }

        return MakeRect(x, y, w, h);
    }

    /**
     * Picks a rectangle from the image and canvas orientations and the type. h_scale is texture
     * height over width, a square image counts as vertical, and a square canvas counts as
     * horizontal. Types 0 and 1 give a corner or edge placement, while any other type fills one
     * canvas dimension and centres, which can reach past the canvas.
     */
    private Rect GetLayoutRule(Size ReqSize, int type) {
        float h_scale = (float)ReqSize.getHeight() / ReqSize.getWidth();
        Rect r;
        if (ReqSize.getWidth() > ReqSize.getHeight()) {
            // horizontal image
            if (mCanvasSize.getWidth() < mCanvasSize.getHeight()) {
                // vertical canvas
                switch (type) {
                    case 0:
                        // Example: canvas 1080x1920, texture 1920x1080, h_scale 0.5625: a
                        // full-width strip 607 pixels high at the top.
                        r = MakeRect(0, 0, mCanvasSize.getWidth(), (mCanvasSize.getWidth() * h_scale));
                        break;
                    case 1: {
                        // _w holds a height here: that of the full-width strip, placed against the
                        // bottom edge.
                        float _w = mCanvasSize.getWidth() * h_scale;
                        r = MakeRect(0, mCanvasSize.getHeight() - _w, mCanvasSize.getWidth(), _w);
                    } break;
                    default: {
                        // f(L)
                        float _w = mCanvasSize.getHeight() / h_scale;
                        r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, mCanvasSize.getHeight());
                    } break;
                }
            } else {
                // horizontal canvas
                switch (type) {
                    case 0:
                        // Half the canvas width at the top-left corner; type 1 puts the same size
                        // at the bottom-right.
                        r = MakeRect(0, 0, mCanvasSize.getWidth() / 2.0f, (mCanvasSize.getWidth() / 2.0f * h_scale));
                        break;
                    case 1:
                    {
                        float _w = mCanvasSize.getWidth() / 2.0f;
                        float _h = _w * h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, mCanvasSize.getHeight() - _h, _w, _h);
                    }
                    break;
                    default:
                        // f(L)
                    {
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, _h);
                    }
                    break;
                }
            }
        } else {
            // vertical image
            if (mCanvasSize.getWidth() < mCanvasSize.getHeight()) {
                // vertical canvas
                switch (type) {
                    case 0:
                    {
                        // Works out to half the canvas height, since _h = _w * h_scale undoes the
                        // division.
                        float _w = mCanvasSize.getHeight() / 2.0f / h_scale;
                        float _h = _w * h_scale;
                        r = MakeRect(0, 0, _w, _h);
                    }
                    break;
                    case 1:
                    {
                        float _h = mCanvasSize.getHeight() / 2.0f;
                        float _w = _h / h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, mCanvasSize.getHeight() - _h, _w, _h);
                    }
                    break;
                    default:
                        // f(L)
                        r = MakeRect(0, (mCanvasSize.getHeight() - (mCanvasSize.getWidth() * h_scale)) / 2, mCanvasSize.getWidth(), (mCanvasSize.getWidth() * h_scale));
                        break;
                }
            } else {
                // horizontal canvas
                switch (type) {
                    case 0:
                    {
                        // Full canvas height at the left edge; type 1 puts the same size at the
                        // right edge and the default centres it.
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect(0, 0, _w, _h);
                    }
                    break;
                    case 1:
                    {
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, 0, _w, _h);
                    }
                    break;
                    default:
                        // f(L)
                    {
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, _h);
                    }
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Types 0 and 1 match GetLayoutRule. With isLetterBox, the default type fits the whole picture
     * inside the canvas, shrinking the other dimension to keep the aspect ratio and centring on
     * both axes. Without it, the default fills one canvas dimension (the width only for a vertical
     * image on a vertical canvas) and can overhang.
     */
    private Rect GetSatelliteLayoutRule(Size ReqSize, int type) {
        float h_scale = (float)ReqSize.getHeight() / ReqSize.getWidth();
        Rect r;
        if (ReqSize.getWidth() > ReqSize.getHeight()) {
            // horizontal image
            if (mCanvasSize.getWidth() < mCanvasSize.getHeight()) {
                // vertical canvas
                switch (type) {
                    case 0:
                        r = MakeRect(0, 0, mCanvasSize.getWidth(), (mCanvasSize.getWidth() * h_scale));
                        break;
                    case 1: {
                        float _w = mCanvasSize.getWidth() * h_scale;
                        r = MakeRect(0, mCanvasSize.getHeight() - _w, mCanvasSize.getWidth(), _w);
                    } break;
                    default: {
                        // fit image
                        if (isLetterBox) {
                            // canvas area
                            float _h = mCanvasSize.getHeight();
                            // f (w/h)
                            float _w = mCanvasSize.getHeight() / h_scale;
                            // The full-height width does not fit, so the width is fitted instead.
                            // Example: canvas 1080x1920, texture 1920x1080: 3413.3 > 1080, so the
                            // picture becomes 1080x607.5 at top 656.25, giving rect (0, 656, 1080,
                            // 1263).
                            if (_w > mCanvasSize.getWidth()) {
                                // f (h/w)
                                _w = mCanvasSize.getWidth();
                                _h = _w * h_scale;
                            }

                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, (mCanvasSize.getHeight() - _h)/2, _w, _h);
                        } else {
                            // f(L)
                            float _w = mCanvasSize.getHeight() / h_scale;
                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, mCanvasSize.getHeight());
                        }
                    } break;
                }
            } else {
                // horizontal canvas
                switch (type) {
                    case 0:
                        r = MakeRect(0, 0, mCanvasSize.getWidth() / 2.0f, (mCanvasSize.getWidth() / 2.0f * h_scale));
                        break;
                    case 1:
                    {
                        float _w = mCanvasSize.getWidth() / 2.0f;
                        float _h = _w * h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, mCanvasSize.getHeight() - _h, _w, _h);
                    }
                    break;
                    default:
                        // fit image
                    {
                        if (isLetterBox) {
                            // canvas area
                            float _h = mCanvasSize.getHeight();
                            // f (w/h)
                            float _w = mCanvasSize.getHeight() / h_scale;
                            if (_w > mCanvasSize.getWidth()) {
                                // f (h/w)
                                _w = mCanvasSize.getWidth();
                                _h = _w * h_scale;
                            }

                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, (mCanvasSize.getHeight() - _h)/2, _w, _h);
                        } else {
                            // canvas area
                            float _h = mCanvasSize.getHeight();
                            // f (w/h)
                            float _w = _h / h_scale;
                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, _h);
                        }
                    }
                    break;
                }
            }
        } else {
            // vertical image
            if (mCanvasSize.getWidth() < mCanvasSize.getHeight()) {
                // vertical canvas
                switch (type) {
                    case 0:
                    {
                        float _w = mCanvasSize.getHeight() / 2.0f / h_scale;
                        float _h = _w * h_scale;
                        r = MakeRect(0, 0, _w, _h);
                    }
                    break;
                    case 1:
                    {
                        float _h = mCanvasSize.getHeight() / 2.0f;
                        float _w = _h / h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, mCanvasSize.getHeight() - _h, _w, _h);
                    }
                    break;
                    default:
                        // fit image
                    {
                        if (isLetterBox) {
                            // canvas area
                            float _w = mCanvasSize.getWidth();
                            // f (h/w)
                            float _h = mCanvasSize.getWidth() * h_scale;
                            // For a vertical image on a vertical canvas the width is tried first
                            // and the height is the fallback.
                            if (_h > mCanvasSize.getHeight()) {
                                // f (w/h)
                                _h = mCanvasSize.getHeight();
                                _w = _h / h_scale;
                            }

                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, (mCanvasSize.getHeight() - _h)/2, _w, _h);
                        } else {
                            // canvas area
                            float _w = mCanvasSize.getWidth();
                            // f (h/w)
                            float _h = mCanvasSize.getWidth() * h_scale;
                            r = MakeRect(0, (mCanvasSize.getHeight() - _h)/2, _w, _h);
                        }
                    }
                    break;
                }
            } else {
                // horizontal canvas
                switch (type) {
                    case 0:
                    {
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect(0, 0, _w, _h);
                    }
                    break;
                    case 1:
                    {
                        float _h = mCanvasSize.getHeight();
                        float _w = _h / h_scale;
                        r = MakeRect(mCanvasSize.getWidth() - _w, 0, _w, _h);
                    }
                    break;
                    default:
                        // fit image
                    {
                        if (isLetterBox) {
                            // canvas area
                            float _h = mCanvasSize.getHeight();
                            // f (w/h)
                            float _w = mCanvasSize.getHeight() / h_scale;
                            if (_w > mCanvasSize.getWidth()) {
                                // f (h/w)
                                _w = mCanvasSize.getWidth();
                                _h = _w * h_scale;
                            }

                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, (mCanvasSize.getHeight() - _h)/2, _w, _h);
                        } else {
                            // canvas area
                            float _h = mCanvasSize.getHeight();
                            // f (w/h)
                            float _w = _h / h_scale;
                            r = MakeRect((mCanvasSize.getWidth() - _w)/2, 0, _w, _h);
                        }
                    }
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Writes one interleaved vertex into slot index. y is negated because callers give y growing
     * downward from the canvas top, while clip space has +1 at the top.
     */
    private void util_setVertex(float[] mesh, int index, float x, float y, float z, float u, float v)
    {
        mesh[(index * 5) + 0] = x;
        mesh[(index * 5) + 1] = -y;
        mesh[(index * 5) + 2] = z;
        mesh[(index * 5) + 3] = mMirror ? 1 - u : u;
        mesh[(index * 5) + 4] = v;
    }

    /**
     * Rebuilds the quad from the current sizes, mode, types, rotation, mirror and letterbox flags.
     * It picks a pixel rectangle, fits or crops the texture into it in mode 0, converts the result
     * to clip space, and sets crop-adjusted texture coordinates by rotation.
     */
    private void UpdateMeshRenderer() {
        // update vertice
        float[] mesh = {
                -1.0f, -1.0f, 0, 0.f, 0.f,
                 1.0f, -1.0f, 0, 1.f, 0.f,
                -1.0f,  1.0f, 0, 0.f, 1.f,
                 1.0f,  1.0f, 0, 1.f, 1.f};

        Rect rect;
        Size ReqSize = mTextureSize;
        float x, y, w, h;
        // part of the texture cut off on each side, across (sx) and down (sy) the view
        float sx = 0, sy = 0;

        // select layout function for texture
        switch(mLayoutMode)
        {
            // The default branch takes mode 0 and any other value.
            case 1: rect = GetTelopLayoutRule(ReqSize); break;
            case 2: rect = GetSatelliteLayoutRule(ReqSize, mLayoutType); break;
            default:rect = GetLayoutRule(ReqSize, mLayoutType); break;
        }

        // Only mode 0 adjusts the texture inside its rectangle; modes 1 and 2 use the rectangle
        // itself as the picture.
        if (mLayoutMode != 1 && mLayoutMode != 2) {
            Size ViewSize = new Size(rect.right - rect.left, rect.bottom - rect.top);
            // Letterbox scales the texture to fit wholly inside the rectangle and centres it; l
            // and t are the bar widths left on each side.
            if (isLetterBox) {
                // canvas area
                float _w = ViewSize.getWidth();
                // f (h/w)
                float _h = ReqSize.getHeight() * _w / ReqSize.getWidth();
                if (_h > ViewSize.getHeight()) {
                    // f (w/h)
                    _h = ViewSize.getHeight();
                    _w = ReqSize.getWidth() * _h / ReqSize.getHeight();
                }

                float l = (ViewSize.getWidth() - _w) / 2;
                float t = (ViewSize.getHeight() - _h) / 2;
                if (l < 0) {
                    sx = (-l) / _w;
                    _w += l * 2;
                    l = 0;
                }
                if (t < 0) {
                    sy = (-t) / _h;
                    _h += t * 2;
                    t = 0;
                }

                x = rect.left + l;
                y = rect.top + t;
                w = _w;
                h = _h;
            } else {
                // canvas area
                float _w = ViewSize.getWidth();
                // f (h/w)
                float _h = ReqSize.getHeight() * _w / ReqSize.getWidth();
                // Fill scales the texture until it covers the whole rectangle, so one side
                // overhangs and is cropped below.
                if (_h < ViewSize.getHeight()) {
                    // f (w/h)
                    _h = ViewSize.getHeight();
                    _w = ReqSize.getWidth() * _h / ReqSize.getHeight();
                }

                float l = (ViewSize.getWidth() - _w) / 2;
                float t = (ViewSize.getHeight() - _h) / 2;
                // Crops the overhang, where sx is the fraction of the scaled texture cut from each
                // side. Example: rectangle 1000x1000, texture 1920x1080: _w = 1777.8, l = -388.9,
                // sx = 0.21875, and _w shrinks back to 1000, so u spans 0.21875 to 0.78125.
                if (l < 0) {
                    sx = (-l) / _w;
                    _w += l * 2;
                    l = 0;
                }
                if (t < 0) {
                    sy = (-t) / _h;
                    _h += t * 2;
                    t = 0;
                }

                x = rect.left + l;
                y = rect.top + t;
                w = _w;
                h = _h;
            }
        } else {
            // Modes 1 and 2 spread the full texture over the rectangle as given, with no crop.
            x = rect.left;
            y = rect.top;
            w = rect.right - rect.left;
            h = rect.bottom - rect.top;
        }

        float cx, cy, cw, ch;
        // Maps pixels to clip space, so x = 0 gives -1 and the canvas width gives +1; y still
        // grows downward here and util_setVertex flips it. Example: top 656 on a 1920-high canvas
        // gives cy = -0.3167, and height 607 gives ch = 0.6323.
        cx = (x / mCanvasSize.getWidth()) - 0.5f;
        cy = (y / mCanvasSize.getHeight()) - 0.5f;
        cx *= 2;
        cy *= 2;
        cw = (w / mCanvasSize.getWidth()) * 2;
        ch = (h / mCanvasSize.getHeight()) * 2;

        // 0-2:position, 3-4:texturecoord
        switch (mRotation) {
            // Vertices 0 to 3 are the rectangle's top-left, top-right, bottom-left and
            // bottom-right corners in canvas terms, the order a triangle strip needs to cover it
            // with two triangles.
            case 90:
                // The texture's u runs down the view and its v across, so the horizontal crop sx
                // goes to v and the vertical crop sy to u.
                util_setVertex(mesh, 0, cx + 0, cy + 0, 0, sy + 0, 1 - sx);
                util_setVertex(mesh, 1, cx + cw, cy + 0, 0, sy + 0, 0 + sx);
                util_setVertex(mesh, 2, cx + 0, cy + ch, 0, 1 - sy, 1 - sx);
                util_setVertex(mesh, 3, cx + cw, cy + ch, 0, 1 - sy, 0 + sx);
                break;
            // Both texture axes are reversed, turning the picture half a turn, and each crop stays
            // on its own axis.
            case 180:
                util_setVertex(mesh, 0, cx + 0, cy + 0, 0, 1 - sx, 1 - sy);
                util_setVertex(mesh, 1, cx + cw, cy + 0, 0, sx + 0, 1 - sy);
                util_setVertex(mesh, 2, cx + 0, cy + ch, 0, 1 - sx, 0 + sy);
                util_setVertex(mesh, 3, cx + cw, cy + ch, 0, sx + 0, 0 + sy);
                break;
            // Any rotation other than 90 and 180 lands here: u follows the canvas x and v the
            // canvas y, each inset by its crop.
            default: // 0
                util_setVertex(mesh, 0, cx + 0, cy + 0, 0, sx + 0, 0 + sy);
                util_setVertex(mesh, 1, cx + cw, cy + 0, 0, 1 - sx, 0 + sy);
                util_setVertex(mesh, 2, cx + 0, cy + ch, 0, sx + 0, 1 - sy);
                util_setVertex(mesh, 3, cx + cw, cy + ch, 0, 1 - sx, 1 - sy);
                break;
        }

        // A new direct buffer on every rebuild; the draw methods pick it up through the field.
        mTriangleVertices = ByteBuffer.allocateDirect(mesh.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(mesh).position(0);
    }

    /**
     * Draws an ordinary GL_TEXTURE_2D texture with the current mesh, rebuilding it first if
     * mRemakeMesh is raised. Setup must have run in this context.
     */
    public void drawFrame(int textureId) {
        if (mRemakeMesh) {
            UpdateMeshRenderer();
            mRemakeMesh = false;
        }
        if (mTriangleVertices == null) return;

        // sTexture is never set, so it keeps its default value 0, texture unit 0, which is why the
        // texture is bound on GL_TEXTURE0.
        GLES20.glUseProgram(mDefaultProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // glVertexAttribPointer with a Buffer starts reading at the buffer's current position, so
        // the position is set to the float offset before each call. The 20-byte stride steps over
        // the other attribute.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(maDefaultPositionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(maDefaultPositionHandle);

        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(maDefaultTextureHandle, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(maDefaultTextureHandle);

        // Four vertices as a strip make the two triangles of the quad; the texture is unbound from
        // unit 0 afterwards.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    /**
     * Same steps as drawFrame for a texture bound as GL_TEXTURE_EXTERNAL_OES, drawn through the
     * smoothing program while mSmooth is set.
     */
    public void drawOESFrame(int textureId) {
        if (mRemakeMesh) {
            UpdateMeshRenderer();
            mRemakeMesh = false;
        }
        if (mTriangleVertices == null) return;

        // Both OES programs share the attribute locations bound in Setup, so the handles below fit
        // whichever program is chosen.
        GLES20.glUseProgram(mSmooth ? mSmoothOESProgram : mOESProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES20.glVertexAttribPointer(maOESPositionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(maOESPositionHandle);

        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(maOESTextureHandle, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GLES20.glEnableVertexAttribArray(maOESTextureHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
