/*
 * Stand-in for TensorFlow's Android runtime and the trained poem models together. The served
 * runtime runs graphs through a native library built for Android's libc, which a JVM can't load,
 * and the trained graphs are not in the source. The model asset holds this stand-in's model in its
 * plainest form: the characters per line and the size of the word table it draws from. Only the
 * members the app calls are here; keep_prob and batch_size go unused, and a random draw stands for
 * the real model's dropout.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class TensorFlowInferenceInterface {
    private static final String ASSET_FILE_PREFIX = "file:///android_asset/";
    private static final String INPUT = "input_x:0";
    private static final String STATE_IN = "initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0";
    private static final String OUTPUT = "output:0";
    private static final String STATE_OUT = "out_state/rnn/while/Exit_3:0";
    private static final int STATE_SIZE = 1024;
    // Word table indices: 0 "，" and 1 "。" close a line, 2 starts a poem, 3 ends it, characters follow.
    private static final int START = 2;
    private static final int END = 3;
    private static final int FIRST_CHARACTER = 4;
    private static final int LINES = 4;
    // State slots: lines closed so far and characters in the open line.
    private static final int CLOSED_LINES = 0;
    private static final int LINE_CHARACTERS = 1;

    private final int charactersPerLine;
    private final int words;
    private final Random random = new Random();
    private final Map<String, int[]> intFeeds = new HashMap<>();
    private final Map<String, float[]> floatFeeds = new HashMap<>();
    private int[] nextIndices = new int[0];
    private float[] outState = new float[STATE_SIZE];

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        Properties properties = new Properties();
        try (InputStream in = assetManager.open(model.replaceFirst("^" + ASSET_FILE_PREFIX, ""))) {
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        charactersPerLine = Integer.parseInt(properties.getProperty("chars_per_line"));
        words = Integer.parseInt(properties.getProperty("words"));
    }

    /**
     * dims go unused here; TensorFlow builds the fed tensor's shape from them.
     */
    public void feed(String inputName, int[] src, long... dims) {
        intFeeds.put(inputName, src.clone());
    }

    public void feed(String inputName, float[] src, long... dims) {
        floatFeeds.put(inputName, src.clone());
    }

    /**
     * Runs no graph and ignores outputNames, unlike TensorFlow: each step's next index is END
     * after four closed lines, 0 or 1 when a line is full, else a random character.
     */
    public void run(String[] outputNames) {
        int[] input = intFeeds.get(INPUT);
        float[] state = floatFeeds.containsKey(STATE_IN) ? floatFeeds.get(STATE_IN) : new float[STATE_SIZE];
        int closedLines = (int) state[CLOSED_LINES];
        int lineCharacters = (int) state[LINE_CHARACTERS];
        nextIndices = new int[input.length];
        for (int step = 0; step < input.length; step++) {
            if (input[step] == START) {
                closedLines = 0;
                lineCharacters = 0;
            } else if (input[step] < START) {
                closedLines++;
                lineCharacters = 0;
            } else {
                lineCharacters++;
            }
            if (closedLines == LINES) {
                nextIndices[step] = END;
            } else if (lineCharacters == charactersPerLine) {
                nextIndices[step] = closedLines % 2;
            } else {
                nextIndices[step] = FIRST_CHARACTER + random.nextInt(words - FIRST_CHARACTER);
            }
        }
        outState = Arrays.copyOf(state, STATE_SIZE);
        outState[CLOSED_LINES] = closedLines;
        outState[LINE_CHARACTERS] = lineCharacters;
        intFeeds.clear();
        floatFeeds.clear();
    }

    public void fetch(String outputName, float[] dst) {
        if (OUTPUT.equals(outputName)) {
            Arrays.fill(dst, 0f);
            int width = dst.length / nextIndices.length;
            for (int step = 0; step < nextIndices.length; step++) {
                dst[step * width + nextIndices[step]] = 1f;
            }
        } else if (STATE_OUT.equals(outputName)) {
            System.arraycopy(outState, 0, dst, 0, dst.length);
        } else {
            throw new IllegalArgumentException("Node '" + outputName + "' was not fetched in the last run");
        }
    }

    /** Releases the feeds and the last run's outputs; the stand-in holds no native memory. */
    public void close() {
        intFeeds.clear();
        floatFeeds.clear();
        nextIndices = new int[0];
    }
}
