/*
 * Exposes one promise-based method to React Native that turns an array of feature maps into
 * pressure predictions. Each map is read into an MLPredictionModel. Two ModelInference instances,
 * one for each bundled model file, then score every entry. Each pair of results goes into an
 * output map with the keys dbp and sbp. Both interpreters are created and closed within each call,
 * so the only thing kept between calls is the static context.
 */
package com.bravitia.medical.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

public class MLPredictionsModule extends ReactContextBaseJavaModule {

    /**
     * Static, so all instances share it. Each construction overwrites it, and the most recently
     * built module supplies the context used to load model files.
     */
    private static ReactApplicationContext reactContext;

    MLPredictionsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "MLPredictionsModule";
    }

    /**
     * Empty, like removeListeners below. Calling either has no effect, and this class emits no
     * events.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}

    @ReactMethod
    public void testMLPredictions(ReadableArray mlPrediction, Promise promise) {
            List<MLPredictionModel> mlPredictionsModels = new ArrayList<MLPredictionModel>();  

            for (int i = 0; i < mlPrediction.size(); i++)  {
                        // Values are read in the constructor's parameter order. The variance key
                        // is "var_", while the derived ones are "dvar" and "ddvar".
                        ReadableMap mlPredictionMap = mlPrediction.getMap(i);
                        MLPredictionModel mlPredictionModel = new MLPredictionModel(
                            mlPredictionMap.getDouble("mean"),
                            mlPredictionMap.getDouble("max"),
                            mlPredictionMap.getDouble("min"),
                            mlPredictionMap.getDouble("std"),
                            mlPredictionMap.getDouble("var_"),
                            mlPredictionMap.getDouble("skewness"),
                            mlPredictionMap.getDouble("kurtosis"),
                            mlPredictionMap.getDouble("p2p"),
                            mlPredictionMap.getDouble("dmean"),
                            mlPredictionMap.getDouble("dmax"),
                            mlPredictionMap.getDouble("dmin"),
                            mlPredictionMap.getDouble("dstd"),
                            mlPredictionMap.getDouble("dvar"),
                            mlPredictionMap.getDouble("dskewness"),
                            mlPredictionMap.getDouble("dkurtosis"),
                            mlPredictionMap.getDouble("dp2p"),
                            mlPredictionMap.getDouble("ddmean"),
                            mlPredictionMap.getDouble("ddmax"),
                            mlPredictionMap.getDouble("ddmin"),
                            mlPredictionMap.getDouble("ddstd"),
                            mlPredictionMap.getDouble("ddvar"),
                            mlPredictionMap.getDouble("ddskewness"),
                            mlPredictionMap.getDouble("ddkurtosis"),
                            mlPredictionMap.getDouble("ddp2p")
                        );
                        mlPredictionsModels.add(mlPredictionModel);
                    }
            // Models are loaded fresh on every call. If a file fails to load, that model's
            // performPrediction returns -1, and -1 is passed through as the result for every
            // entry.
            ModelInference dbpModel = new ModelInference(reactContext, "DBP_model.tflite");
            ModelInference sbpModel = new ModelInference(reactContext, "SBP_model.tflite");

            WritableArray predictedBPs = Arguments.createArray();

            for (MLPredictionModel model : mlPredictionsModels) {
                predictedBPs.pushMap(createPredictionResultMap(
                    dbpModel.performPrediction(model),
                    sbpModel.performPrediction(model)
                ));
            }
            // Releases both interpreters before resolving. They are not used again after this
            // point.
            dbpModel.close();
            sbpModel.close();
            promise.resolve(predictedBPs);
    }

    private WritableMap createPredictionResultMap(float dbpResult, float sbpResult) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putDouble("dbp", dbpResult);
        resultMap.putDouble("sbp", sbpResult);
        return resultMap;
    }

}
