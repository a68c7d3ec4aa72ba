package cylavan.status.downloadr;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import cylavan.status.downloadr.storage.DualActionCallback;

/**
 * Full-screen page for one status item: an image loaded through Glide, or a video that starts only
 * when the page is shown.
 */
public class StatusDetailFragment extends StatusFragment implements DualActionCallback {
    public static String modelArgKey = "model";
    private ImageView imageView;
    private StatusFileModel statusItem;
    private VideoView videoView;
    private boolean wasPlaying = false;
    private View leftClickArea;
    private View rightClickArea;

    public static StatusDetailFragment newInstance(StatusFileModel model) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(modelArgKey, model);

        StatusDetailFragment fragment = new StatusDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

     public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    public void onPause() {
        // Records that playback was running, so onResume() resumes only a video that this method paused.
        if (this.videoView.getVisibility() == View.VISIBLE && this.videoView.isPlaying()) {
            this.videoView.pause();
            this.wasPlaying = true;
        }

      super.onPause();
    }

    @SuppressLint("WrongConstant")
    public void onResume() {
        // wasPlaying is cleared after resuming, so a later call does not restart a video the user
        // left paused.
        if (this.videoView.getVisibility() == View.VISIBLE && this.wasPlaying) {
            this.videoView.start();
            this.wasPlaying = false;
        }

      super.onResume();
    }
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.status_status_details, container, false);
     this.statusItem = (StatusFileModel) this.getArguments().getSerializable(modelArgKey);

        this.imageView = v.findViewById(R.id.imgStatus);
        this.videoView = v.findViewById(R.id.video_view);
        this.leftClickArea = v.findViewById(R.id.clickLeft);
        this.rightClickArea = v.findViewById(R.id.clickRight);

        // Both views are hidden first. fileType 1 shows the image, and any other value is treated
        // as video.
        this.imageView.setVisibility(View.GONE);
        this.videoView.setVisibility(View.GONE);

        if (this.statusItem.fileType == 1) {
            this.imageView.setVisibility(View.VISIBLE);
          Glide.with(this.getActivity())
                    .load(Uri.fromFile(new File(this.statusItem.filePath)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(this.imageView);

        } else {
            this.videoView.setVisibility(View.VISIBLE);
        }
        // The right area moves forward and the left area moves back. getActivity() must return a
        // StatusDetails, or the cast throws ClassCastException.
        this.rightClickArea.setOnClickListener(new StatusNextClickListener());
        this.leftClickArea.setOnClickListener(new StatusPreviousClickListener());
        return v;
    }

    class StatusNextClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ((StatusDetails) StatusDetailFragment.this.getActivity()).showNextPage();
        }
    }

    class StatusPreviousClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ((StatusDetails) StatusDetailFragment.this.getActivity()).showPreviousPage();
        }
    }
    @Override
    @SuppressLint("WrongConstant")
    public void onPrimary() {
        // The URI is set only here, so pages that are built but not shown do not open their video.
        // Playback starts once the player is prepared; a video paused part-way resumes there.
        if (this.videoView != null && this.videoView.getVisibility() == View.VISIBLE) {
            if (this.videoView.getCurrentPosition() > 0) {
                this.videoView.start();
            } else {
                this.videoView.setVideoURI(Uri.fromFile(new File(this.statusItem.filePath)));
                this.videoView.setOnPreparedListener(new StatusStartOnPreparedListener());
            }
        }
    }

    @Override
    public void onSecondary() {
        // Pauses rather than stops, so the playback position is kept. A player still preparing
        // loses its start, so a hidden page stays silent.
        if (this.videoView != null) {
            this.videoView.setOnPreparedListener(null);
        }
        if (this.videoView != null && this.videoView.isPlaying()) {
            this.videoView.pause();
        }

    }

    class StatusStartOnPreparedListener implements MediaPlayer.OnPreparedListener {
        public void onPrepared(MediaPlayer mp) {

            StatusDetailFragment.this.videoView.start();
        }
    }



}
