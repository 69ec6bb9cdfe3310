/*
 * Lists, by file name, what is saved under Download/<app_name>/Videos and /Images. The list is
 * built once in onCreate from the folders as they are then, so files saved later show only when
 * the screen is created again.
 */
package com.example.videodownloader.tik.activity;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prisha.pintrestdownloader.R;

import java.io.File;
import java.util.ArrayList;

/** The screen of saved files: the videos and images in Download/<app_name>, thumbnails left out. */
public class MyCreationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        // Videos come before images. Within a folder the order is whatever listFiles gives, and
        // File does not promise to sort it.
        for (String folder : new String[]{"/Videos", "/Images"}) {
            File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getString(R.string.app_name) + folder).listFiles();
            // listFiles gives null when the folder does not exist yet, as before the first
            // download, so that folder adds nothing.
            if (files != null) {
                for (File file : files) {
                    // Directories are skipped, which keeps out the .thumb folder under Videos;
                    // listFiles does not descend into it.
                    if (file.isFile()) {
                        names.add(file.getName());
                    }
                }
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(listView);
    }
}
