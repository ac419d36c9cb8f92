/*
 * A help screen with two tabs: a hardware-instructions panel whose WebView loads a page from the
 * server, and a software-description list whose rows stream tutorial videos. onCreate inflates the
 * layout and then calls initViews, which finds every view and registers this activity as the click
 * listener. onClick dispatches on the view id: the tab labels swap text colours and panel
 * visibility, and each video row passes a URL under the server's "/mp4/" path to playVideo. While
 * a video plays, the video panel replaces the software list; the stop icon reverses this. The
 * three panel layouts' visibility is the state these methods share.
 */
package com.brabevia.kmeditor.personal;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;

//帮助中心
public class HelpCenterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tab labels: the selected tab's text is coloured colorOrange and the other tab's text Gray,
     * so the colour is the only marker of which tab is active.
     */
    public TextView hardwareInstructionsText, softwareDescriptionText;
    /**
     * Panels and video rows; videoLayout gets no click listener and is only shown or hidden,
     * taking the place of softwareDescriptionLayout while a video plays.
     */
    public LinearLayout hardwareInstructionsLayout, softwareDescriptionLayout,
            videoLayout, linkBluetoothLayout, scanModelLayout,createModelLayout,editModelLayout,
            multiplePrintLayout, insertWeChatQRCodeLayout,insertOneDimensionalCodeLayout, insertQRCodeLayout, insertImgLayout,
            importExcelLayout,totalOperationLayout,textAlignmentLayout,adjustTextLayout,adjustConcentrationLayout;
    public VideoView videoView;
    public ImageView finishImage, stopVideoImage;

    public WebView instructionsWebView;

    /**
     * Must run after setContentView, because findViewById returns null before the layout is
     * inflated and the listener calls below would then fail.
     */
    public void initViews(){
        videoView = (VideoView) findViewById(R.id.videoview);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener. The video panel stays visible until the stop icon is tapped.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.stopPlayback();
                return true;
            }
        });

        finishImage = (ImageView)findViewById(R.id.iv_helpcenter_finish);
        finishImage.setOnClickListener(this);

        instructionsWebView = (WebView)findViewById(R.id.wv_show_hardware_instructions);
        // The instructions page is requested once, during setup, whichever tab is showing; its URL
        // is the server base plus "/T10_Instructions".
        instructionsWebView.loadUrl(AppConfig.serverUrl + "/T10_Instructions");


        hardwareInstructionsText = (TextView)findViewById(R.id.tv_Hardware_instructions);
        hardwareInstructionsText.setOnClickListener(this);

        softwareDescriptionText = (TextView)findViewById(R.id.tv_Software_description);
        softwareDescriptionText.setOnClickListener(this);
        // Software description is the tab marked as selected at start, so its label begins orange.
        softwareDescriptionText.setTextColor(ContextCompat.getColor(this,R.color.colorOrange));

        hardwareInstructionsLayout = (LinearLayout)findViewById(R.id.ll_Hardware_instructions);
        hardwareInstructionsLayout.setOnClickListener(this);

        softwareDescriptionLayout = (LinearLayout)findViewById(R.id.ll_Software_description);
        softwareDescriptionLayout.setOnClickListener(this);

        videoLayout = (LinearLayout) findViewById(R.id.ll_Video);

        linkBluetoothLayout = (LinearLayout) findViewById(R.id.ll_show_video_LinkBluetooth);
        linkBluetoothLayout.setOnClickListener(this);

        scanModelLayout = (LinearLayout) findViewById(R.id.ll_show_video_ScanModel);
        scanModelLayout.setOnClickListener(this);

        createModelLayout = (LinearLayout) findViewById(R.id.ll_show_video_CreateModel);
        createModelLayout.setOnClickListener(this);

        editModelLayout = (LinearLayout) findViewById(R.id.ll_show_video_EditModel);
        editModelLayout.setOnClickListener(this);

        multiplePrintLayout = (LinearLayout) findViewById(R.id.ll_show_video_MultiplePrint);
        multiplePrintLayout.setOnClickListener(this);

        insertWeChatQRCodeLayout = (LinearLayout) findViewById(R.id.ll_show_video_InsertWeChatQRCode);
        insertWeChatQRCodeLayout.setOnClickListener(this);

        insertOneDimensionalCodeLayout = (LinearLayout) findViewById(R.id.ll_show_video_InsertOneDimensionalCode);
        insertOneDimensionalCodeLayout.setOnClickListener(this);

        insertQRCodeLayout = (LinearLayout) findViewById(R.id.ll_show_video_InsertQRCode);
        insertQRCodeLayout.setOnClickListener(this);

        insertImgLayout = (LinearLayout) findViewById(R.id.ll_show_video_InsertImg);
        insertImgLayout.setOnClickListener(this);

        importExcelLayout = (LinearLayout) findViewById(R.id.ll_show_video_ImportExcel);
        importExcelLayout.setOnClickListener(this);

        totalOperationLayout = (LinearLayout) findViewById(R.id.ll_show_video_TotalOperation);
        totalOperationLayout.setOnClickListener(this);

        textAlignmentLayout = (LinearLayout) findViewById(R.id.ll_show_video_TextAlignment);
        textAlignmentLayout.setOnClickListener(this);

        adjustTextLayout = (LinearLayout) findViewById(R.id.ll_show_video_AdjustText);
        adjustTextLayout.setOnClickListener(this);

        adjustConcentrationLayout = (LinearLayout) findViewById(R.id.ll_show_video_AdjustConcentration);
        adjustConcentrationLayout.setOnClickListener(this);

        stopVideoImage = (ImageView) findViewById(R.id.iv_stop_video);
        stopVideoImage.setOnClickListener(this);

    }

    //播放视频
    public void playVideo(String videoURlStr) {
        // Hides the software list and shows the video panel; the iv_stop_video case in onClick
        // undoes exactly these two changes.
        videoLayout.setVisibility(View.VISIBLE);
        softwareDescriptionLayout.setVisibility(View.GONE);

        Uri uri = Uri.parse(videoURlStr);
        // A new MediaController is attached on every call, giving the user playback controls for
        // the current clip.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new PlayCompleteListener());
        // start() can be called straight after setVideoURI: VideoView remembers the request and
        // begins playing once the stream is prepared.
        videoView.setVideoURI(uri);
        videoView.start();
    }

    //视频播放完毕监听器
    class PlayCompleteListener implements MediaPlayer.OnCompletionListener{

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Toast.makeText(HelpCenterActivity.this, "播放完成了", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Any id without a case falls through with no effect, including the two panel layouts,
        // which have listeners registered but no case here.
        switch (view.getId()){
            case R.id.iv_helpcenter_finish:
                // The close icon hands control to AppKMEditor.startMainActivity, passing 4, rather
                // than calling finish().
                AppKMEditor.startMainActivity(HelpCenterActivity.this,4);
                break;
            // Selecting the hardware tab hides both the software list and the video panel, so
            // whichever was showing is replaced by the instructions panel.
            case R.id.tv_Hardware_instructions:
                softwareDescriptionText.setTextColor(ContextCompat.getColor(this,R.color.Gray));
                hardwareInstructionsText.setTextColor(ContextCompat.getColor(this,R.color.colorOrange));
                softwareDescriptionLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                hardwareInstructionsLayout.setVisibility(View.VISIBLE);
                break;
            // Selecting the software tab leaves the video panel's visibility untouched.
            case R.id.tv_Software_description:
                softwareDescriptionText.setTextColor(ContextCompat.getColor(this,R.color.colorOrange));
                hardwareInstructionsText.setTextColor(ContextCompat.getColor(this,R.color.Gray));
                hardwareInstructionsLayout.setVisibility(View.GONE);
                softwareDescriptionLayout.setVisibility(View.VISIBLE);
                break;
            // Each video row maps to a file named after the row under "/mp4/", for example
            // LinkBluetooth gives serverUrl + "/mp4/LinkBluetooth.mp4".
            case R.id.ll_show_video_LinkBluetooth:
                playVideo(AppConfig.serverUrl + "/mp4/LinkBluetooth.mp4");
                break;
            case R.id.ll_show_video_ScanModel:
                playVideo(AppConfig.serverUrl + "/mp4/ScanModel.mp4");
                break;
            case R.id.ll_show_video_CreateModel:
                playVideo(AppConfig.serverUrl + "/mp4/CreateModel.mp4");
                break;
            case R.id.ll_show_video_EditModel:
                playVideo(AppConfig.serverUrl + "/mp4/EditModel.mp4");
                break;
            case R.id.ll_show_video_MultiplePrint:
                playVideo(AppConfig.serverUrl + "/mp4/MultiplePrint.mp4");
                break;
            case R.id.ll_show_video_AdjustText:
                playVideo(AppConfig.serverUrl + "/mp4/AdjustText.mp4");
                break;
            case R.id.ll_show_video_AdjustConcentration:
                playVideo(AppConfig.serverUrl + "/mp4/AdjustConcentration.mp4");
                break;
            case R.id.ll_show_video_TotalOperation:
                playVideo(AppConfig.serverUrl + "/mp4/TotalOperation.mp4");
                break;
            case R.id.ll_show_video_TextAlignment:
                playVideo(AppConfig.serverUrl + "/mp4/TextAlignment.mp4");
                break;
            case R.id.ll_show_video_InsertWeChatQRCode:
                playVideo(AppConfig.serverUrl + "/mp4/InsertWeChatQRCode.mp4");
                break;
            case R.id.ll_show_video_InsertOneDimensionalCode:
                playVideo(AppConfig.serverUrl + "/mp4/InsertOneDimensionalCode.mp4");
                break;
            case R.id.ll_show_video_InsertQRCode:
                playVideo(AppConfig.serverUrl + "/mp4/InsertQRCode.mp4");
                break;
            case R.id.ll_show_video_InsertImg:
                playVideo(AppConfig.serverUrl + "/mp4/InsertImg.mp4");
                break;
            case R.id.ll_show_video_ImportExcel:
                playVideo(AppConfig.serverUrl + "/mp4/ImportExcel.mp4");
                break;
            // stopPlayback stops the clip and releases the player before the list is restored, so
            // a later playVideo starts from a fresh setVideoURI.
            case R.id.iv_stop_video:
                videoView.stopPlayback();
                videoLayout.setVisibility(View.GONE);
                softwareDescriptionLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_help_center);
        initViews();
    }
}
