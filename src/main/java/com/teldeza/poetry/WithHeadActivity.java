/*
 * Shows the activity_with_head layout and sets up no views, data or background work.
 */
package com.teldeza.poetry;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WithHeadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_head);
    }
}
