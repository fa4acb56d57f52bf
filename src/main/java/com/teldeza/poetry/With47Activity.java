/*
 * Loads word4with7.json in the background, makes a poem from it with Tools.get_poetry, shows it
 * and hands it to Tools.putTextIntoClip. A non-cancelable progress dialog covers the wait and is
 * closed by whichever handler runs. onDestroy disposes the subscription and dismisses the dialog.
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

public class With47Activity extends AppCompatActivity {
    TextView tv;
    ProgressDialog waitingDialog;
    Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with47);
        tv = findViewById(R.id.tv_47);

        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                tv.setText(s);
                waitingDialog.cancel();
                Tools.putTextIntoClip(With47Activity.this, s);
            }
        };
        // Created and shown before subscribing, since both handlers call cancel on this field.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("疯狂写诗中");
        waitingDialog.setCancelable(false);
        waitingDialog.show();

        // subscribeOn sits before flatMap here, but it still sets the thread for subscribing to
        // the whole upstream, so loading and Tools.get_poetry both run on the io scheduler.
        // observeOn then moves results to the main thread.
        disposable = Tools.load_json("word4with7.json").subscribeOn(Schedulers.io()).flatMap(new Function<JSONObject, Publisher<String>>() {
            @Override
            public Publisher<String> apply(JSONObject jsonObject) throws Exception {
                return Tools.get_poetry(jsonObject, 1);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Closing the dialog here matters because the user cannot dismiss it.
                waitingDialog.cancel();
                Toast.makeText(With47Activity.this, "写诗失败", Toast.LENGTH_LONG).show();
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
