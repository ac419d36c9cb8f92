/*
 * Shows the activity_project_input_data layout in a plain AppCompatActivity with no further
 * behavior.
 */
package com.brabevia.kmeditor.project;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class ProjectInputData  extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_input_data);
    }
}
