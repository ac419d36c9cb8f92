/*
 * Shows the activity_project_input_data layout and nothing else; it holds no state and reads no
 * intent extras or session values.
 */
package com.brabevia.kmeditor.appchain;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class ProjectInputData extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_input_data);
    }
}
