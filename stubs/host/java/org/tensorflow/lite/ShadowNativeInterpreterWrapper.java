/*
 * Robolectric stand-in for TensorFlow Lite's native interpreter, which is Android-only native code.
 * It reads the model that the app hands to new Interpreter(...) with the TFLite schema classes and
 * evaluates its FULLY_CONNECTED layer from the weights and bias stored in that model. Only that
 * operator is supported; any other model is refused.
 */
package org.tensorflow.lite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.SubGraph;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@Implements(className = "org.tensorflow.lite.NativeInterpreterWrapper", isInAndroidSdk = false)
public class ShadowNativeInterpreterWrapper {
    private static int open;
    private float[] weights;
    private float[] bias;

    @Implementation
    protected void __constructor__(ByteBuffer modelBuffer, InterpreterImpl.Options options) {
        Model model = Model.getRootAsModel(modelBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        SubGraph graph = model.subgraphs(0);
        Operator layer = graph.operators(0);
        int code = model.operatorCodes((int) layer.opcodeIndex()).builtinCode();
        if (graph.operatorsLength() != 1 || code != BuiltinOperator.FULLY_CONNECTED) {
            throw new IllegalArgumentException("only a one-layer FULLY_CONNECTED model is supported");
        }
        weights = floats(model, graph, layer.inputs(1));
        bias = floats(model, graph, layer.inputs(2));
        open++;
    }

    @Implementation
    protected void close() {
        open--;
    }

    /** How many interpreters are made and not yet closed, as the native side would hold them. */
    public static int openInterpreters() {
        return open;
    }

    private static float[] floats(Model model, SubGraph graph, int tensor) {
        ByteBuffer data = model.buffers((int) graph.tensors(tensor).buffer()).dataAsByteBuffer()
            .order(ByteOrder.LITTLE_ENDIAN);
        float[] values = new float[data.remaining() / 4];
        data.asFloatBuffer().get(values);
        return values;
    }

    @Implementation
    protected String[] getSignatureKeys() {
        return new String[0];
    }

    /** output[u] = bias[u] + sum over i of weights[u][i] * input[i], in float32 as the model is. */
    @Implementation
    protected void run(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        ByteBuffer output = (ByteBuffer) outputs.get(0);
        int features = weights.length / bias.length;
        for (int unit = 0; unit < bias.length; unit++) {
            float sum = bias[unit];
            for (int i = 0; i < features; i++) {
                sum += weights[unit * features + i] * input.getFloat(i * 4);
            }
            output.putFloat(unit * 4, sum);
        }
    }
}
