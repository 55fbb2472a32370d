package com.talsavel.filter;

/**
 * 代替真机上的 GPU 3x3 卷积滤镜（设备替身，无 OpenGL）：只保存卷积核。
 * Stand-in for the device's GPU 3x3 convolution filter; it keeps the kernel only.
 */
public class GPUImage3x3ConvolutionFilter {

    private float[] mConvolutionKernel = new float[] {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f
    };

    public GPUImage3x3ConvolutionFilter() {
    }

    public void onInit() {
        setConvolutionKernel(mConvolutionKernel);
    }

    public void setConvolutionKernel(final float[] convolutionKernel) {
        mConvolutionKernel = convolutionKernel;
    }
}
