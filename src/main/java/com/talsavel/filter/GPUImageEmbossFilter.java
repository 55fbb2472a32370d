/*
 * Embossing filter that derives its parent's 3x3 convolution kernel from a single intensity,
 * rebuilding the kernel on every change and again on init.
 */
package com.talsavel.filter;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    
    private float intensity;
    
    public GPUImageEmbossFilter() {
        this(1.0f);
    }
    
    public GPUImageEmbossFilter(float intensity) {
        super();
        this.intensity = intensity;
    }
    
    public float getIntensity() {
        return intensity;
    }
    
    @Override
    public void onInit() {
        super.onInit();
        setIntensity(intensity);
    }
    
    /**
     * For example, intensity 1 gives -2,-1,0 / -1,1,1 / 0,1,2; the centre weight stays 1 at any
     * intensity.
     */
    public void setIntensity(final float intensity) {
        this.intensity = intensity;
        setConvolutionKernel(new float[] {
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity
        });
    }
}
