/*
 * Runs MLPredictionsModule's testMLPredictions through the app host and checks each result against
 * a linear model: the bias plus the 24 weighted features, with weights and biases copied from the
 * placeholder models. Entries must come back in input order and every interpreter must be closed
 * afterwards. Empty input gives an empty array, and an entry lacking a feature key throws before
 * the promise is resolved.
 */
package com.bravitia.medical.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.bravitia.medical.host.AppHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.ShadowNativeInterpreterWrapper;

@RunWith(RobolectricTestRunner.class)
public class MLPredictionsModuleTest {
    /**
     * The 24 feature keys each entry map must carry, in the same order as the first 24 weights of
     * DBP and SBP.
     */
    private static final String[] KEYS = {"mean", "max", "min", "std", "var_", "skewness", "kurtosis", "p2p", "dmean",
        "dmax", "dmin", "dstd", "dvar", "dskewness", "dkurtosis", "dp2p", "ddmean", "ddmax", "ddmin", "ddstd", "ddvar",
        "ddskewness", "ddkurtosis", "ddp2p"};
    // The placeholder models' weights and biases in src/main/assets, as the README gives them.
    private static final double[] DBP = {0.5, 0.1, 0.1, 0.2, 0.05, 1.0, -0.5, 0.1, 2.0, 0.1, 0.1, 0.2, 0.05, 0.5, -0.25,
        0.1, 4.0, 0.05, 0.05, 0.1, 0.02, 0.25, -0.1, 0.05, 60};
    /**
     * As in DBP, indices 0 to 23 are the weights and index 24 (here 90) is the bias.
     */
    private static final double[] SBP = {0.8, 0.2, 0.15, 0.3, 0.08, 1.5, -0.75, 0.2, 3.0, 0.15, 0.15, 0.3, 0.08, 0.75,
        -0.4, 0.15, 6.0, 0.08, 0.08, 0.15, 0.03, 0.4, -0.15, 0.08, 90};

    private MLPredictionsModule ml;

    @Before
    public void setUp() {
        ml = new AppHost().module("MLPredictionsModule");
    }

    private static JavaOnlyMap entry(double[] features) {
        JavaOnlyMap entry = new JavaOnlyMap();
        for (int i = 0; i < KEYS.length; i++) entry.putDouble(KEYS[i], features[i]);
        return entry;
    }

    private static double expected(double[] model, double[] features) {
        // Starts from the bias; for example, the resting entry's first term adds 0.5 × 0.5 = 0.25
        // to DBP's 60.
        double sum = model[24];
        for (int i = 0; i < 24; i++) sum += model[i] * features[i];
        return sum;
    }

    private ReadableArray predict(JavaOnlyArray entries) {
        AppHost.Result result = new AppHost.Result();
        ml.testMLPredictions(entries, result.promise());
        // value() idles the main looper first, so a resolution posted there is seen.
        return (ReadableArray) result.value();
    }

    @Test
    public void eachEntryGoesThroughBothModelsInInputOrder() {
        double[] resting = new double[24];
        double[] active = new double[24];
        // The two rows differ: resting runs from 0.5 up to 6.25 and active from 3 down to 0.125,
        // so swapped results would fail.
        for (int i = 0; i < 24; i++) {
            resting[i] = 0.5 + i * 0.25;
            active[i] = 3 - i * 0.125;
        }
        ReadableArray predictions = predict(JavaOnlyArray.of(entry(resting), entry(active)));
        // The interpreter shadow must report that the module closed every TensorFlow Lite
        // interpreter it opened.
        assertEquals(0, ShadowNativeInterpreterWrapper.openInterpreters());
        assertEquals(2, predictions.size());
        // The 1e-3 tolerance leaves room for the models' float arithmetic.
        assertEquals(expected(DBP, resting), predictions.getMap(0).getDouble("dbp"), 1e-3);
        assertEquals(expected(SBP, resting), predictions.getMap(0).getDouble("sbp"), 1e-3);
        assertEquals(expected(DBP, active), predictions.getMap(1).getDouble("dbp"), 1e-3);
        assertEquals(expected(SBP, active), predictions.getMap(1).getDouble("sbp"), 1e-3);
    }

    @Test
    public void emptyInputGivesNoPredictionsAndAMissingKeyStopsTheCall() {
        assertEquals(0, predict(new JavaOnlyArray()).size());

        JavaOnlyMap noVariance = new JavaOnlyMap();
        // Every key is present except var_, which is stored under var instead.
        for (String key : KEYS) noVariance.putDouble(key.equals("var_") ? "var" : key, 1);
        AppHost.Result result = new AppHost.Result();
        // The missing key surfaces as a thrown exception, and the promise is never resolved with a
        // value.
        assertThrows(RuntimeException.class, () -> ml.testMLPredictions(JavaOnlyArray.of(noVariance), result.promise()));
        assertNull(result.value());
    }
}
