/*
 * Converts twenty-four statistical features into one float array that serves as a model's input
 * vector. The first eight describe the signal itself, the next eight have a d prefix and the last
 * eight a dd prefix.
 */
package com.bravitia.medical.modules;

public class MLPredictionModel {
    private float[] values;

    public MLPredictionModel(double mean, double max, double min, double std, double var, double skewness,
                             double kurtosis, double p2p, double dmean, double dmax, double dmin, double dstd,
                             double dvar, double dskewness, double dkurtosis, double dp2p, double ddmean,
                             double ddmax, double ddmin, double ddstd, double ddvar, double ddskewness,
                             double ddkurtosis, double ddp2p) {
        // Array position becomes the feature's position in the model input, so reordering the
        // parameters changes what the model receives.
        double[] valueList = new double[] {mean, max, min, std, var, skewness, kurtosis, p2p, dmean, dmax, dmin, dstd,
                                           dvar, dskewness, dkurtosis, dp2p, ddmean, ddmax, ddmin, ddstd, ddvar,
                                           ddskewness, ddkurtosis, ddp2p};
        values = new float[valueList.length];
        for (int i = 0; i < valueList.length; i++) {
            values[i] = (float) valueList[i]; 
        }
    }
    public float[] getValues() {
        return values;
    }
}
