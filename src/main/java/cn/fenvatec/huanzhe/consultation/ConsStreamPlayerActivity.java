/*
 * Reads two string extras once in onCreate. The room label goes into a TextView, and the stream
 * address is parsed as a URI and played at once in the VideoView.
 */
package cn.fenvatec.huanzhe.consultation;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import cn.yl.beijing.xijingip.R;

/**
 * Live consultation room: shows the room name ("Room") and plays the stream ("Streaming").
 */
public class ConsStreamPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cons_stream_player);

        TextView room = findViewById(R.id.cons_stream_room);
        room.setText(getIntent().getStringExtra("Room"));

        VideoView video = findViewById(R.id.cons_stream_video);
        // Uri.parse throws on null, so callers must always supply "Streaming".
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("Streaming")));
        video.start();
    }
}
