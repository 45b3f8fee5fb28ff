/*
 * Wraps a TensorFlow Lite interpreter built from a model file in the app's assets and produces one
 * float per feature vector. If construction fails to load the model, the interpreter stays null.
 * After that, performPrediction returns -1 without running anything, and close does nothing.
 * Otherwise close releases the interpreter.
 */
package com.bravitia.medical.modules;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ModelInference {
    private static final String TAG = "ModelInference";
    private Interpreter interpreter;

    public ModelInference(Context context, String modelFileName) {
        ByteBuffer modelFile = loadModelFile(context, modelFileName);
        if (modelFile != null) {
            interpreter = new Interpreter(modelFile);
        } else {
            Log.e(TAG, "Model file is null.");
        }
    }

    /**
     * Memory-maps the asset. An IOException is logged and turned into null instead of being
     * thrown, so a missing file does not make the constructor fail.
     */
    private ByteBuffer loadModelFile(Context context, String modelFileName) {
        try {
            return FileUtil.loadMappedFile(context, modelFileName);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load model file: " + modelFileName, e);
            return null;
        }
    }

    public float performPrediction(MLPredictionModel model) {
        if (interpreter == null) {
            Log.e(TAG, "Interpreter has not been initialized.");
            return -1;
        }

        float[] inputFeatures = model.getValues();
        // The input shape is [n], where n is the feature count (24 for MLPredictionModel), with no
        // batch dimension. The output shape is [1], and its single float is returned.
        TensorBuffer inputBuffer = TensorBuffer.createFixedSize(new int[]{inputFeatures.length}, DataType.FLOAT32);
        inputBuffer.loadArray(inputFeatures);

        TensorBuffer outputBuffer = TensorBuffer.createFixedSize(new int[]{1}, DataType.FLOAT32);

        interpreter.run(inputBuffer.getBuffer(), outputBuffer.getBuffer());

        return outputBuffer.getFloatArray()[0];        
    }

    public void close() {
        if (interpreter != null) {
            interpreter.close();
        }
    }
}
