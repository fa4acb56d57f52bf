/*
 * Shows a two-column grid of four icon tiles and routes taps on them: the first two open other
 * screens, the third starts the acrostic flow, and the last shows an about dialog. The acrostic
 * flow is a chain of dialogs: a type choice, then a text input, then a progress dialog while Tools
 * loads two JSON tables on io threads and generates the poem on a computation thread. The result
 * comes back on the main thread, where it is shown in a dialog and copied to the clipboard. The
 * subscription is kept in disposable so that onDestroy can stop it.
 */
package com.teldeza.poetry;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.reactivestreams.Publisher;

public class MainActivity extends AppCompatActivity {
    RecyclerView rv;
    /**
     * Progress dialog of the latest request; it is assigned before disposable, so it is non-null
     * whenever disposable is.
     */
    ProgressDialog waitingDialog;
    /**
     * Subscription of the latest acrostic request; it stays null until the first four-character
     * input is accepted.
     */
    Disposable disposable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rv=findViewById(R.id.rv_main);
        // Icon resource ids in tile order; the position switch below depends on this order, so
        // adding or reordering icons means changing the switch too.
        List<Integer> list_icon=new ArrayList<>();
        list_icon.add(R.mipmap.with45);
        list_icon.add(R.mipmap.with47);
        list_icon.add(R.mipmap.withhead);
        list_icon.add(R.mipmap.wait);
        HomeAdapter homeAdapter=new HomeAdapter(R.layout.rv_item_main,list_icon);
        // Two columns, so the four tiles form a two-by-two grid.
        rv.setLayoutManager(new GridLayoutManager(this,2));
        rv.setAdapter(homeAdapter);
        homeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Positions follow list_icon order; default catches position 3, the last tile.
                switch(position){
                    case 0:
                        Intent intent=new Intent(MainActivity.this,With45Activity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Intent intent_1=new Intent(MainActivity.this,With47Activity.class);
                        startActivity(intent_1);
                        break;
                    case 2:
                        show_choose_dialog();
                        break;
                    default:
                        show_about_dialog("邮箱：poet@mail.example\n\n这是一个人工智障写诗应用，无需联网。目前还有众多Bug，生成的模型也不如人意，在下个版本将会改进压缩模型。有可能将会提供在线添加删除新模型比如说宋词。\n谢谢你的使用，如果可以希望你能给个好评，也可以在酷安向我反馈。");
                        break;
                }
            }
        });


    }

    private void show_choose_dialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // The tapped item's index (0 for the first label, 1 for the second) becomes poetry_class,
        // which picks the 5 or 7 asset files and the matching generator in Tools.
        final String[] choose={"五言绝句","七言绝句"};
        builder.setTitle("请选择藏头诗类型");
        builder.setItems(choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                show_input_dialog(which);



            }
        });
        builder.show();
    }

    /**
     * poetry_class is the 0 or 1 chosen in show_choose_dialog; generation starts only when the
     * positive button is pressed with valid input.
     */
    private void show_input_dialog(final int poetry_class) {
        final EditText editText = new EditText(MainActivity.this);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(MainActivity.this);
        inputDialog.setTitle("请输入开头四个字").setView(editText);
        inputDialog.setPositiveButton("作诗",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String start=editText.getText().toString();
                        // Exactly four chars are needed because Tools reads head.charAt(0) to
                        // charAt(3); String.length counts UTF-16 units, so a character outside the
                        // Basic Multilingual Plane counts as two.
                        if (start.length()==4) {
                            //读取本地词语和词数的json
                            String n;
                            // Any value other than 0 takes the "7" branch; for example,
                            // poetry_class 1 loads num4with7.json and word4with7.json.
                            if(poetry_class==0){
                                n="5";
                            }else
                                n="7";

                            // zip below pairs one item from each loader as {nums, words};
                            // get_head_poetry reads index 0 as the character-to-index table and
                            // index 1 as the index-to-character table, so this order must be kept.
                            Flowable<JSONObject> f_num= Tools.load_json("num4with"+n+".json");
                            Flowable<JSONObject> f_word=Tools.load_json("word4with"+n+".json");
                            waitingDialog=new ProgressDialog(MainActivity.this);
                            waitingDialog.setMessage("疯狂写诗中");
                            // The dialog is not cancelable, so it closes only in the subscriber
                            // below, on a poem or on an error in the chain.
                            waitingDialog.setCancelable(false);
                            waitingDialog.show();
                            //RX运行
                            disposable=Flowable.zip(f_num, f_word, new BiFunction<JSONObject, JSONObject, JSONObject[]>() {
                                @Override
                                public JSONObject[] apply(JSONObject jsonObject, JSONObject jsonObject2) throws Exception {
                                    return new JSONObject[]{jsonObject,jsonObject2};
                                }
                            }).flatMap(new Function<JSONObject[], Publisher<String>>() {
                                @Override
                                public Publisher<String> apply(JSONObject[] jsonObjects) throws Exception {
                                    // The returned Flowable subscribes on the computation
                                    // scheduler, so the model runs off the main thread; observeOn
                                    // then moves the result back to the main thread for dialogs,
                                    // toasts and the clipboard.
                                    return Tools.get_head_poetry(jsonObjects,start,poetry_class);
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Consumer<String>() {
                                        @Override
                                        public void accept(String s) throws Exception {
                                            // "error_json" is the value Tools returns when a head
                                            // or generated character is missing from a lookup
                                            // table, so it must not be shown as a poem.
                                            if(s.equals("error_json")){
                                                waitingDialog.cancel();
                                                Toast.makeText(MainActivity.this,"我认不得藏头里的某个字，等我的主人来教会我吧...",Toast.LENGTH_LONG).show();
                                            }else {
                                                waitingDialog.cancel();
                                                show_poem_dialog(s);
                                                // putTextIntoClip also shows its own toast, which is
                                                // why it runs here on the main thread.
                                                Tools.putTextIntoClip(MainActivity.this, s);
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            // Errors here include the NullPointerException raised
                                            // when an asset fails to load, so the dialog must be
                                            // closed on this path too.
                                            waitingDialog.cancel();
                                            Toast.makeText(MainActivity.this,"写诗失败",Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                        else{
                            Toast.makeText(MainActivity.this,"请输入四个字",Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen drops an acrostic still being written, and its dialog with it.
        if(disposable!=null){
            disposable.dispose();
            // waitingDialog cannot be null here, because show_input_dialog assigns it before it
            // assigns disposable.
            waitingDialog.dismiss();
        }
    }

    private void show_poem_dialog(String message) {
        AlertDialog.Builder normalDialog=new AlertDialog.Builder(MainActivity.this);
        normalDialog.setTitle("藏头诗");
        normalDialog.setMessage(message);
        normalDialog.show();
    }
    private void show_about_dialog(String message){
        AlertDialog.Builder normalDialog=new AlertDialog.Builder(MainActivity.this);
        normalDialog.setTitle("关于");
        normalDialog.setMessage(message);
        normalDialog.show();
    }
    /**
     * Raw-typed adapter whose items are the Integer icon ids from list_icon; convert unboxes each
     * one into the tile's image view.
     */
    private class HomeAdapter extends BaseQuickAdapter{
        public HomeAdapter(int layoutResId, @Nullable List data) {
            super(layoutResId, data);

        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            helper.setImageResource(R.id.rv_main_iv_icon,(int)item);
        }
    }
}
