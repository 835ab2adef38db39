package com.oblavan.facebookvideodownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.ToastCustom;
import com.oblavan.downloadmanager.DownloadActivity;

import java.net.URL;

/**
 * Launcher screen: takes a video's web address and offers watch or download through VideoDialog.
 */
public class MainActivity extends ActivityCustom {
    private EditText edtUrl;
    private VideoDialog videoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edtUrl = findViewById(R.id.edtUrl);
        // One dialog for the screen's life: its DirectorySelect registers a result listener on
        // this activity when it is made.
        videoDialog = new VideoDialog(this);

        findViewById(R.id.btnVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                URL url = null;
                try {
                    url = new URL(edtUrl.getText().toString());
                } catch (Exception ignored) { }

                if (url != null) {
                    // The last path segment without its extension names the download; without a
                    // path the download manager names it.
                    String segment = Uri.parse(url.toString()).getLastPathSegment();
                    videoDialog.show(segment != null ? FileUtil.getBaseFileName(segment) : null, url.toString());
                } else {
                    ToastCustom.showText(MainActivity.this, getString(R.string.main_invalid_url), ToastCustom.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuDownloads) {
            startActivity(new Intent(this, DownloadActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menuAbout) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
