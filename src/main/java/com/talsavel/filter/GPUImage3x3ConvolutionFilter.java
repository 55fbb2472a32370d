/*
 * Renders a texture through a 3x3 convolution on the GPU. init() builds the shader program on the
 * GL thread and looks up its attribute and uniform locations; setConvolutionKernel may be called
 * from any thread and only queues the upload, which onDraw runs once the program is in use.
 * onOutputSizeChanged sets the one-pixel step in texture space, and onDraw binds the quad, texture
 * and uniforms and draws a four-vertex triangle strip. Until init succeeds, onDraw draws nothing.
 */
package com.talsavel.filter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * GPU 3x3 卷积滤镜：顶点着色器算出每个像素周围8个邻点的纹理坐标，片元着色器按卷积核
 * (行优先, 上一行在前) 加权求和。init/onDraw 在 GL 线程上调用；卷积核在下一次绘制时传给 GL。
 */
public class GPUImage3x3ConvolutionFilter {

    /**
     * Vertex stage: passes the position through and offsets the texture coordinate by one texel to
     * get the centre and its eight neighbours; interpolation then gives every fragment its own
     * nine points. Example at 640x480 with centre (0.5, 0.5): left is about (0.49844, 0.5) and top
     * about (0.5, 0.49792), so top is the smaller y.
     */
    public static final String THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform highp float texelWidth;\n"
            + "uniform highp float texelHeight;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftTextureCoordinate;\n"
            + "varying vec2 rightTextureCoordinate;\n"
            + "varying vec2 topTextureCoordinate;\n"
            + "varying vec2 topLeftTextureCoordinate;\n"
            + "varying vec2 topRightTextureCoordinate;\n"
            + "varying vec2 bottomTextureCoordinate;\n"
            + "varying vec2 bottomLeftTextureCoordinate;\n"
            + "varying vec2 bottomRightTextureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 widthStep = vec2(texelWidth, 0.0);\n"
            + "    vec2 heightStep = vec2(0.0, texelHeight);\n"
            + "    vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n"
            + "    vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;\n"
            + "    rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;\n"
            + "    topTextureCoordinate = inputTextureCoordinate.xy - heightStep;\n"
            + "    topLeftTextureCoordinate = inputTextureCoordinate.xy - widthHeightStep;\n"
            + "    topRightTextureCoordinate = inputTextureCoordinate.xy + widthNegativeHeightStep;\n"
            + "    bottomTextureCoordinate = inputTextureCoordinate.xy + heightStep;\n"
            + "    bottomLeftTextureCoordinate = inputTextureCoordinate.xy - widthNegativeHeightStep;\n"
            + "    bottomRightTextureCoordinate = inputTextureCoordinate.xy + widthHeightStep;\n"
            + "}\n";

    /**
     * Fragment stage: samples the nine points and sums each colour times its kernel weight with
     * alpha included, so a kernel whose weights do not add up to 1 also scales alpha.
     */
    public static final String THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform mediump mat3 convolutionMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 leftTextureCoordinate;\n"
            + "varying vec2 rightTextureCoordinate;\n"
            + "varying vec2 topTextureCoordinate;\n"
            + "varying vec2 topLeftTextureCoordinate;\n"
            + "varying vec2 topRightTextureCoordinate;\n"
            + "varying vec2 bottomTextureCoordinate;\n"
            + "varying vec2 bottomLeftTextureCoordinate;\n"
            + "varying vec2 bottomRightTextureCoordinate;\n"
            + "void main() {\n"
            + "    mediump vec4 bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate);\n"
            + "    mediump vec4 bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate);\n"
            + "    mediump vec4 bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate);\n"
            + "    mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    mediump vec4 leftColor = texture2D(inputImageTexture, leftTextureCoordinate);\n"
            + "    mediump vec4 rightColor = texture2D(inputImageTexture, rightTextureCoordinate);\n"
            + "    mediump vec4 topColor = texture2D(inputImageTexture, topTextureCoordinate);\n"
            + "    mediump vec4 topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate);\n"
            + "    mediump vec4 topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate);\n"
            // GL 矩阵按列存放: convolutionMatrix[i] 是卷积核的第 i 行
            + "    mediump vec4 resultColor = topLeftColor * convolutionMatrix[0][0] + topColor * convolutionMatrix[0][1] + topRightColor * convolutionMatrix[0][2];\n"
            + "    resultColor += leftColor * convolutionMatrix[1][0] + centerColor * convolutionMatrix[1][1] + rightColor * convolutionMatrix[1][2];\n"
            + "    resultColor += bottomLeftColor * convolutionMatrix[2][0] + bottomColor * convolutionMatrix[2][1] + bottomRightColor * convolutionMatrix[2][2];\n"
            + "    gl_FragColor = resultColor;\n"
            + "}\n";

    /**
     * GL calls queued from any thread, guarded by the list's own monitor and drained on the GL
     * thread at the start of onDraw.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();

    /**
     * Default identity kernel: only the centre weight is 1, so output equals input. Row-major with
     * the top row first, e.g. {0,-1,0, -1,5,-1, 0,-1,0} sharpens using the four direct neighbours.
     */
    private float[] mConvolutionKernel = new float[] {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f
    };

    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int uniformTexelWidth;
    private int uniformTexelHeight;
    private int uniformConvolutionMatrix;
    /**
     * Zero until onOutputSizeChanged runs; then all nine samples coincide and the output is the
     * centre colour times the sum of the weights.
     */
    private float texelWidth;
    private float texelHeight;
    /**
     * False when compiling or linking failed; onDraw then returns without drawing.
     */
    private boolean initialized;

    public GPUImage3x3ConvolutionFilter() {
    }

    /**
     * 在 GL 线程上编译、链接着色器
     */
    public final void init() {
        onInit();
        // Program 0 is GL's no-program value, which loadProgram returns on any failure.
        initialized = program != 0;
    }

    public void onInit() {
        program = loadProgram(THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER, THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        uniformTexelWidth = GLES20.glGetUniformLocation(program, "texelWidth");
        uniformTexelHeight = GLES20.glGetUniformLocation(program, "texelHeight");
        uniformConvolutionMatrix = GLES20.glGetUniformLocation(program, "convolutionMatrix");
        // Re-queues the current kernel so the next onDraw uploads it to this program; a kernel set
        // before init is kept this way.
        setConvolutionKernel(mConvolutionKernel);
    }

    /**
     * 输出尺寸变化时调用: 邻点间距为一个像素
     */
    public void onOutputSizeChanged(int width, int height) {
        // Example: width 720 gives texelWidth of about 0.001389, one pixel in normalised
        // coordinates; a zero size gives float infinity, not an exception.
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
    }

    public void setConvolutionKernel(final float[] convolutionKernel) {
        // The field changes at once, but GL sees the kernel only on the next onDraw; the array is
        // captured by reference, so altering it before that draw alters what is uploaded.
        mConvolutionKernel = convolutionKernel;
        synchronized (runOnDraw) {
            runOnDraw.add(new Runnable() {
                @Override
                public void run() {
                    // With transpose false GL reads the nine floats column by column, so
                    // kernel[3], the middle row's left weight, lands in convolutionMatrix[1][0],
                    // the weight for leftColor.
                    GLES20.glUniformMatrix3fv(uniformConvolutionMatrix, 1, false, convolutionKernel, 0);
                }
            });
        }
    }

    /**
     * 用滤镜把纹理 textureId 画到当前帧缓冲: cubeBuffer 为顶点坐标, textureBuffer 为纹理坐标 (各4个点)
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return;
        }
        // The program is made current before draining the queue because glUniform calls apply to
        // the program in use.
        GLES20.glUseProgram(program);
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                // Drained in order, so after several setConvolutionKernel calls the last kernel
                // wins.
                runOnDraw.removeFirst().run();
            }
        }
        // Texel sizes are uploaded every frame, so a size change applies on the next draw without
        // queuing.
        GLES20.glUniform1f(uniformTexelWidth, texelWidth);
        GLES20.glUniform1f(uniformTexelHeight, texelHeight);

        cubeBuffer.position(0);
        // Two floats per vertex, tightly packed with stride 0; each buffer is rewound first
        // because GL reads from its current position.
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);

        // The texture goes on unit 0 and the sampler uniform is set to that unit number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniformTexture, 0);
        // Four vertices as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attribute arrays and the texture binding are reset so later drawing code does not
        // inherit them.
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Returns 0 when either stage failed to compile.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders may be deleted once linked; they stay attached and GL frees them when the
        // program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure the log is written and the program deleted, and 0 makes init leave the
        // filter uninitialised.
        if (status[0] == 0) {
            Log.e("GPUImage3x3ConvolutionFilter", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        // Compiles one stage, returning 0 and logging the compiler output on failure.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GPUImage3x3ConvolutionFilter", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
