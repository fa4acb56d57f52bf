/*
 * Turns bundled assets into poems through RxJava Flowables. load_json reads and parses one JSON
 * asset on the io scheduler. The generators run a TensorFlow graph from assets on the computation
 * scheduler, one token at a time, always taking the highest-scoring index and feeding the returned
 * recurrent state into the next step. Two tables link the model to text: words maps an index
 * string to its character, and nums maps a character to its index. All asset access goes through
 * Myapplication.am, which must already be set.
 */
package com.teldeza.poetry;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class Tools {
    /**
     * Emits one JSONObject parsed from the asset file. On a read or parse failure it logs the
     * error and still emits null, which RxJava 2 refuses, so downstream code gets a
     * NullPointerException error.
     */
    public static Flowable<JSONObject> load_json(final String filename){
        Flowable<JSONObject> f_load_json=Flowable.create(new FlowableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(FlowableEmitter<JSONObject> emitter) throws Exception {
                JSONObject words=null;
                try{
                    InputStream word_file=Myapplication.am.open(filename);
                    // InputStreamReader uses the platform default charset, which is UTF-8 on
                    // Android.
                    BufferedReader bR=new BufferedReader(new InputStreamReader(word_file));
                    StringBuffer stringBuffer=new StringBuffer();
                    String jsonstring="";
                    // readLine drops the line breaks; JSON does not need them between tokens, and
                    // its strings cannot hold raw newlines.
                    while ((jsonstring=bR.readLine())!=null){
                        stringBuffer.append(jsonstring);
                    }
                    bR.close();
                    jsonstring=stringBuffer.toString();
                    words=new JSONObject(jsonstring);
                }catch (IOException e){
                    e.printStackTrace();
                    Log.d("test","error_readfile");

                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d("test","error_jsonloads");
                }
                emitter.onNext(words);
                emitter.onComplete();
            }
        },BackpressureStrategy.BUFFER);
        // Because of subscribeOn, the asset is read on an io thread when the Flowable is
        // subscribed to, not when load_json is called.
        return f_load_json.subscribeOn(Schedulers.io());
    }
    /**
     * Emits one poem for poetry_class 0 or 1; any other value emits an empty string. A
     * JSONException thrown while generating reaches the subscriber as an error.
     */
    public static Flowable<String> get_poetry(final JSONObject words,final int poetry_class){
        Flowable<String> f_poetry=Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception{
                String shi="";
                switch(poetry_class){
                    case 0:
                        shi=get45Poetry(words);
                        break;
                    case 1:
                        shi=get47Poetry(words);
                        break;
                }
                emitter.onNext(shi);
                emitter.onComplete();
            }
        },BackpressureStrategy.BUFFER);
        return f_poetry.subscribeOn(Schedulers.computation());
    }
    /**
     * jsons must be {nums, words} in that order. Any class value other than 0 or 1 emits an empty
     * string, and a failed lookup emits "error_json" instead of an error.
     */
    public static Flowable<String> get_head_poetry(final JSONObject[] jsons, final String head, final int poetry_class){
        Flowable<String> f_poetry=Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Exception {
                String shi="";
                JSONObject nums=jsons[0];
                JSONObject words=jsons[1];
                switch(poetry_class){
                    case 0:
                        shi=get45headPoetry(words,nums,head);
                        break;
                    case 1:
                        shi=get47headPoetry(words,nums,head);
                        break;
                }
                emitter.onNext(shi);
                emitter.onComplete();
            }
        },BackpressureStrategy.BUFFER);
        return f_poetry.subscribeOn(Schedulers.computation());
    }
    /**
     * Starts from token 2 and appends the character for each chosen index until index 3 is chosen;
     * each index 1 is followed by a newline. If the total length is not 26, the attempt is thrown
     * away and started again.
     */
    private static String get45Poetry(JSONObject words) throws JSONException {
        String poem="";
        // regenerate until the poem has the expected length
        while (poem.length()!=26){
            poem="";
            // The graph is loaded again for each attempt, and its first run feeds no state, so
            // every attempt starts from the graph's own initial state.
            TensorFlowInferenceInterface t_i=new TensorFlowInferenceInterface(Myapplication.am,"file:///android_asset/4with5.pb");
            int[] start={2};
            int[] batch_size={1};
            // The first step feeds 0.9. Later steps feed keep_prob_1, which is multiplied by 0.998
            // before each feed, so the fed values run 0.998, about 0.996, and about 0.980 after
            // ten steps.
            float[] keep_prob={0.9f};
            float[] keep_prob_1={1.0f};
            t_i.feed("input_x:0",start,1,1);
            t_i.feed("keep_prob:0",keep_prob);
            t_i.feed("batch_size:0",batch_size);
            String[] outputsname=new String[]{"output:0","out_state/rnn/while/Exit_3:0"};
            t_i.run(outputsname);
            // These buffer sizes must match the sizes the graph returns for the two fetched
            // outputs.
            float[] output=new float[2971];
            float[] state=new float[1024];
            t_i.fetch("output:0",output);
            t_i.fetch("out_state/rnn/while/Exit_3:0",state);
            int word=toWord2(output);
            // Index 3 ends the loop and is never appended.
            while(word!=3){
                keep_prob_1[0]*=0.998;
                poem+=words.getString(String.valueOf(word));
                if(word==1){poem+="\n";}
                start[0]=word;
                t_i.feed("input_x:0",start,1,1);
                t_i.feed("keep_prob:0",keep_prob_1);
                t_i.feed("batch_size:0",batch_size);
                // Feeding the fetched state into the zero-state tensor overrides it, which carries
                // the recurrence from one step to the next.
                t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                t_i.run(outputsname);
                t_i.fetch("output:0",output);
                t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                word=toWord2(output);
            }
            t_i.close();
        }

        return poem;

    }
    /**
     * Same loop as get45Poetry, but on the 4with7 graph, with 4320 scores per step and a target
     * length of 34.
     */
    private static String get47Poetry(JSONObject words) throws JSONException {
        String poem="";
        // regenerate until the poem has the expected length
        while (poem.length()!=34){
            poem="";
            TensorFlowInferenceInterface t_i=new TensorFlowInferenceInterface(Myapplication.am,"file:///android_asset/4with7.pb");
            int[] start={2};
            int[] batch_size={1};
            float[] keep_prob={0.9f};
            float[] keep_prob_1={1.0f};
            t_i.feed("input_x:0",start,1,1);
            t_i.feed("keep_prob:0",keep_prob);
            t_i.feed("batch_size:0",batch_size);
            String[] outputsname=new String[]{"output:0","out_state/rnn/while/Exit_3:0"};
            t_i.run(outputsname);
            float[] output=new float[4320];
            float[] state=new float[1024];
            t_i.fetch("output:0",output);
            t_i.fetch("out_state/rnn/while/Exit_3:0",state);
            int word=toWord2(output);
            while(word!=3){
                keep_prob_1[0]*=0.998;
                poem+=words.getString(String.valueOf(word));
                if(word==1){poem+="\n";}
                start[0]=word;
                t_i.feed("input_x:0",start,1,1);
                t_i.feed("keep_prob:0",keep_prob_1);
                t_i.feed("batch_size:0",batch_size);
                t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                t_i.run(outputsname);
                t_i.fetch("output:0",output);
                t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                word=toWord2(output);
            }
            t_i.close();
        }

        return poem;
    }

    /**
     * Builds four lines, each beginning with the next character of head. Each line feeds a pair of
     * tokens: the punctuation that closed the previous line (token 2 for the first line) and the
     * head character's index. It takes the next character from the pair's output, then feeds
     * single tokens until "，", "。" or "]" appears. The whole attempt repeats while the length is
     * not 26. A JSONException from a character missing in nums, or an index missing in words,
     * returns "error_json".
     */
    private static String get45headPoetry(JSONObject words,JSONObject nums,String head){
        String poem="";
        TensorFlowInferenceInterface t_i=null;
        try{
            while (poem.length()!=26){
                poem="";
                t_i=new TensorFlowInferenceInterface(Myapplication.am,"file:///android_asset/4with5.pb");
                int[] batch_size={1};
                float[] keep_prob={0.95f};
                float[] keep_prob_1={1.0f};
                String[] outputsname=new String[]{"output:0","out_state/rnn/while/Exit_3:0"};
                int[] range4={0,1,2,3};
                float[] state=new float[1024];
                float[] output;
                String word="";
                for(int i:range4){
                    poem+=head.charAt(i);
                    if(i==0){
                        int num_start=nums.getInt(String.valueOf(head.charAt(0)));
                        int[] start={2,num_start};
                        t_i.feed("input_x:0",start,1,2);
                        // Only the first line feeds keep_prob 0.95 and no state; every later feed
                        // uses 1.0 together with the carried state.
                        t_i.feed("keep_prob:0",keep_prob);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.run(outputsname);
                        // A two-token input returns 5942 values, or two blocks of 2971;
                        // copyOfRange keeps the second block (indices 2971 to 5941), which lines
                        // up with the head character's input.
                        output=new float[5942];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        float[] out=Arrays.copyOfRange(output,2971,5942);
                        word=words.getString(String.valueOf(toWord2(out)));
                        poem+=word;
                    }else{
                        int num_start=nums.getInt(String.valueOf(head.charAt(i)));
                        // word is the punctuation that closed the previous line, so that
                        // punctuation must also be a key in nums.
                        int[] start={nums.getInt(word),num_start};
                        t_i.feed("input_x:0",start,1,2);
                        t_i.feed("keep_prob:0",keep_prob_1);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                        t_i.run(outputsname);
                        output=new float[5942];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        float[] out=Arrays.copyOfRange(output,2971,5942);
                        word=words.getString(String.valueOf(toWord2(out)));
                        poem+=word;
                    }
                    // "]" also ends a line and is appended, but only "。" adds a newline after it;
                    // a line that ends in "，" runs straight into the next head character.
                    while ((!word.equals("，"))&&(!word.equals("。"))&&(!word.equals("]"))){
                        int[] start={nums.getInt(word)};
                        t_i.feed("input_x:0",start,1,1);
                        t_i.feed("keep_prob:0",keep_prob_1);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                        t_i.run(outputsname);
                        output=new float[2971];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        word=words.getString(String.valueOf(toWord2(output)));
                        poem+=word;
                        Log.d("test",word);

                    }
                    if(word.equals("。")){poem+="\n";}
                }
                // Closed at the end of each attempt, because the next attempt creates a new
                // interface.
                t_i.close();
            }

        }catch (JSONException e){
            // t_i is assigned at the start of each attempt, before any lookup can throw, so it is
            // non-null here.
            t_i.close();
            poem=  "error_json";
        }
        return poem;
    }
    /**
     * Same algorithm as get45headPoetry on the 4with7 graph: 4320 scores per single token, 8640
     * for the pair step with the second block starting at 4320, and a target length of 34.
     */
    private static String get47headPoetry(JSONObject words,JSONObject nums,String head){
        String poem="";
        TensorFlowInferenceInterface t_i=null;
        try{
            while (poem.length()!=34){
                poem="";
                t_i=new TensorFlowInferenceInterface(Myapplication.am,"file:///android_asset/4with7.pb");
                int[] batch_size={1};
                float[] keep_prob={0.95f};
                float[] keep_prob_1={1.0f};
                String[] outputsname=new String[]{"output:0","out_state/rnn/while/Exit_3:0"};
                int[] range4={0,1,2,3};
                float[] state=new float[1024];
                float[] output;
                String word="";
                for(int i:range4){
                    poem+=head.charAt(i);
                    if(i==0){
                        int num_start=nums.getInt(String.valueOf(head.charAt(0)));
                        int[] start={2,num_start};
                        t_i.feed("input_x:0",start,1,2);
                        t_i.feed("keep_prob:0",keep_prob);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.run(outputsname);
                        output=new float[8640];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        float[] out=Arrays.copyOfRange(output,4320,8640);
                        word=words.getString(String.valueOf(toWord2(out)));
                        poem+=word;
                    }else{
                        int num_start=nums.getInt(String.valueOf(head.charAt(i)));
                        int[] start={nums.getInt(word),num_start};
                        t_i.feed("input_x:0",start,1,2);
                        t_i.feed("keep_prob:0",keep_prob_1);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                        t_i.run(outputsname);
                        output=new float[8640];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        float[] out=Arrays.copyOfRange(output,4320,8640);
                        word=words.getString(String.valueOf(toWord2(out)));
                        poem+=word;
                    }
                    while ((!word.equals("，"))&&(!word.equals("。"))&&(!word.equals("]"))){
                        int[] start={nums.getInt(word)};
                        t_i.feed("input_x:0",start,1,1);
                        t_i.feed("keep_prob:0",keep_prob_1);
                        t_i.feed("batch_size:0",batch_size);
                        t_i.feed("initial_state/MultiRNNCellZeroState/MultiRNNCellZeroState/zeros:0",state,1,1024);
                        t_i.run(outputsname);
                        output=new float[4320];
                        t_i.fetch("output:0",output);
                        t_i.fetch("out_state/rnn/while/Exit_3:0",state);
                        word=words.getString(String.valueOf(toWord2(output)));
                        poem+=word;
                        Log.d("test",word);

                    }
                    if(word.equals("。")){poem+="\n";}
                }
                t_i.close();
            }

        }catch (JSONException e){
            t_i.close();
            poem=  "error_json";
        }
        return poem;
    }

    // index of the largest value
    private static int toWord2(float[] output) {
        // The strict > keeps the first index on ties, so {0.1, 0.5, 0.5, 0.2} gives 1; an empty
        // array gives 0.
        int max=0;
        for(int i=1;i<output.length;i++){
            if(output[i]>output[max]){
                max=i;
            }
        }
        return max;
    }

    /**
     * Replaces the primary clip with the poem as plain text labelled "poetry" and then confirms
     * with a toast, so the caller must be on a thread that can show toasts.
     */
    public static void putTextIntoClip(Context context,String poetry) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("poetry", poetry);
        assert clipboardManager != null;
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context, "古诗已放入你的剪贴板", Toast.LENGTH_LONG).show();
    }

    // samples an index in proportion to the output weights
    private static int toWord(float[] output){
        // Draws r uniformly from [0, s) and returns the first index whose running total exceeds r.
        // For example, weights starting 1, 3 give totals 1, 4, so r = 2.5 picks index 1.
        float s=0;
        for(float item:output){
            s+=item;
        }
        // The running-total array has a fixed length of 2971, so output must hold at least that
        // many values.
        float[] my=new float[2971];
        my[0]=output[0];
        for(int i=1;i<my.length;i++){
            my[i]=my[i-1]+output[i];
        }
        Random rand=new Random();
        float random_float=rand.nextFloat()*s;
        Log.d("test",random_float+"");
        Log.d("test",s+"");
        Log.d("test",my[2970]+"");
        int w=-1;
        for(int i=0;i<my.length;i++){
            if (my[i]>random_float){
                w=i;
                break;
            }
        }
        // When no running total exceeds r, index 3 is returned.
        if(w==-1)w=3;
        return w;
    }
}
