/*
 * Loads the word list word4with5.json in the background, turns it into a poem with
 * Tools.get_poetry, and shows that poem on screen. onCreate builds the result handler, shows a
 * blocking progress dialog, then subscribes; the result handler and the error handler both close
 * the dialog. The subscription and dialog are kept in fields so onDestroy can release them.
 */
package com.teldeza.poetry;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.reactivestreams.Publisher;

public class With45Activity extends AppCompatActivity {

    TextView tv;
    ProgressDialog waitingDialog;
    Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with45);
        tv = findViewById(R.id.tv_45);

        // Runs on the main thread because of observeOn, so it may set the TextView; it also hands
        // the poem to Tools.putTextIntoClip.
        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                tv.setText(s);
                waitingDialog.cancel();
                Tools.putTextIntoClip(With45Activity.this, s);
            }
        };
        // The dialog is made before the subscription starts, so the consumer can cancel it. It is
        // not cancelable, so the user waits until a poem or an error arrives.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("疯狂写诗中");
        waitingDialog.setCancelable(false);
        waitingDialog.show();

        // subscribeOn moves the file load and flatMap off the main thread, while observeOn brings
        // each result back to it before either handler runs.
        disposable = Tools.load_json("word4with5.json").flatMap(new Function<JSONObject, Publisher<String>>() {
            @Override
            public Publisher<String> apply(JSONObject jsonObject) throws Exception {
                return Tools.get_poetry(jsonObject,0);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The dialog must close on failure too, or the screen would stay blocked behind
                // it.
                waitingDialog.cancel();
                Toast.makeText(With45Activity.this, "写诗失败", Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen drops the poem still being written, and its dialog with it.
        disposable.dispose();
        waitingDialog.dismiss();
    }
}
