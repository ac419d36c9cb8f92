/*
 * Shows one record's photo as colour, thresholded black-and-white or a notes view, lets the user
 * annotate it, prints a barcode label for it and registers, queries and uploads it through HTTP
 * calls. onCreate takes the record from the intent or builds a default, fills the input fields and
 * calls loadBitmaps, which derives the colour and black-and-white bitmaps from the original and
 * posts message 101 so uiHandler shows the black-and-white view on the main thread. Clicks go
 * through onClick to showView, printPage, queryRecord or saveRecord, and saveRecord calls
 * uploadPhoto from its registration callback. The static sharedRecord, imageRotation and
 * pendingPhotoUri, plus ProjectSession.thumbnail, hold state shared beyond this instance.
 */
package com.brabevia.mugan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;
import com.brabevia.kmeditor.appchain.chain.NamedChain;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import app.print.progress.PrintProgressDialog;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.KMApplication;
import app.util.LocationHelper;
import app.util.Logger;
import app.util.ToastUtil;
import app.util.JsonWrapper;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.crypto.PrinterManager;
import app.table.Record;
import app.printer.tspl.PrintBitmap;
import app.element.BarcodeElement2D;
import app.element.Label;
import app.element.TextElement;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the captured photo of a record in colour or black and white, edits its
 * annotation, prints a label for it and registers, queries and uploads it to the
 * server.
 */
public class MuganMngActivity extends BaseActivity implements View.OnClickListener {
    /** The display modes of the picture area. */
    private enum ViewMode {
        /** Colour image. */
        VIEW_COLOR,
        /** Black-and-white image with a threshold seek bar. */
        VIEW_WHITEBLACK,
        /** Note editing view. */
        VIEW_NOTES,
        /** Placeholder before any view is chosen. */
        VIEW_UNKNOWN,
    }

    /** Record handed over while the camera is opened. */
    public static MuganRecord sharedRecord;
    /** Threshold used when converting the colour image to black and white. */
    public int seekProgress = 100;
    /** Camera rotation in degrees as read from the captured photo's EXIF data. */
    public static int imageRotation;

    /** Photo URI used for the notes view when the record has no photo. */
    public static Uri pendingPhotoUri;
    /** Bitmaps cleared when the activity is destroyed. */
    private ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    /** The view mode the picture area starts with. */
    private ViewMode viewMode = ViewMode.VIEW_UNKNOWN;

    /**
     * Switches the picture area to the given mode and updates the mode buttons.
     *
     * @param mode the mode to show
     */
    private void showView(ViewMode mode) {
        // Returning early on an unchanged mode skips the restyling and, for notes, the clearing of
        // noteEdit; uiHandler's message 101 sets viewMode to VIEW_UNKNOWN first so that freshly
        // loaded bitmaps are still shown.
        if (viewMode == mode)
            return;
        viewMode = mode;

        // Each case styles the three mode buttons so one looks selected, sets which of picView and
        // noteEdit is visible, and the two picture modes also make the shown bitmap
        // ProjectSession.thumbnail; VIEW_UNKNOWN has no case, so passing it only records the mode.
        switch (mode) {
            case VIEW_COLOR:
                whiteBlackButton.setBackgroundResource(R.drawable.circleleft_light_gray);
                whiteBlackButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                colorButton.setBackgroundResource(R.color.colorGrayTwo);
                colorButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                notesButton.setBackgroundResource(R.drawable.circleright_light_blue);
                notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                picView.setVisibility(View.VISIBLE);
                noteEdit.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                seekBarLabel.setVisibility(View.GONE);

                // ProjectSession.thumbnail is kept equal to the displayed bitmap, and message 103
                // later rotates whatever bitmap it holds.
                picView.setImageBitmap(colorBitmap);
                ProjectSession.thumbnail = colorBitmap;
                break;
            case VIEW_WHITEBLACK:
                whiteBlackButton.setBackgroundResource(R.drawable.circleleft_dark_gray);
                whiteBlackButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                colorButton.setBackgroundResource(R.color.seekbarBackground);
                colorButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                notesButton.setBackgroundResource(R.drawable.circleright_light_blue);
                notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));

                picView.setVisibility(View.VISIBLE);
                noteEdit.setVisibility(View.GONE);
                // The threshold seek bar appears only when the record allows it; VIEW_COLOR hides
                // it and VIEW_NOTES leaves its visibility unchanged.
                if (!currentRecord.seekBarHidden) {
                    seekBar.setVisibility(View.VISIBLE);
                    seekBarLabel.setVisibility(View.VISIBLE);
                }

                picView.setImageBitmap(whiteBlackBitmap);
                ProjectSession.thumbnail = whiteBlackBitmap;
                break;
            case VIEW_NOTES:
                whiteBlackButton.setBackgroundResource(R.drawable.circleleft_light_gray);
                whiteBlackButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                colorButton.setBackgroundResource(R.color.seekbarBackground);
                colorButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                notesButton.setBackgroundResource(R.drawable.circleright_blue);
                notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));

                picView.setVisibility(View.GONE);
                noteEdit.setVisibility(View.VISIBLE);
                // The notes text is cleared each time this view is entered, so typed notes are not
                // kept across mode switches.
                noteEdit.setText("");
                // The record's own photo URI takes precedence; the static pendingPhotoUri, cleared
                // in onDestroy, is used only when the record has none.
                Uri photoUri = currentRecord.getPhoto() != null ? Uri.parse(currentRecord.getPhoto()) : pendingPhotoUri;
                setNoteImage(FileUtils2.getPathFromUri(this, photoUri));

                refreshNotesView();
                break;
        }
    }

    /**
     * Prints a label for the current record with the typed code as a barcode
     * and the typed project name as text, showing a {@link PrintProgressDialog} meanwhile.
     */
    private void printPage() {
        // Create a 30 x 12 label model.
        Label label = new Label("记录", 30.f, 12.f);
        label.modelId = "EMBED_LABEL0001";

        // Add a barcode element encoding the typed code.
        label.addElement(new BarcodeElement2D(label, codeText.getText().toString(), 1.0f, 1.0f, 10.0f, 10.0f, 1.0f));

        // Add a text element with the typed project name.
        TextElement te = new TextElement(label, pnameText.getText().toString(), 12.0f, 1.0f, 20.0f, 10.0f, 0.0f, 0.0f, 1.0f);
        te.adjustEnabled = true;
        label.addElement(te);

        // Rotates the printed output by 90 degrees through the label's printer settings.
        label.printer.rotation = 90;

        // A fresh, empty Record is handed to renderPage, while the typed code and name are already
        // fixed in the label's elements.
        Record record = new Record();
        // The device name is read once, before printing starts, and reused by every call of the
        // page callback.
        String model = PrinterManager.getPrinter().getDeviceName();

        Logger.logPlain("生成页面打印");

        final PrintProgressDialog progress = PrintProgressDialog.getInstance();
        PrintProgressDialog.show(this, true);

        // The lambda gets a page index and returns the rendered page; it renders the same label
        // each time, and only for page 0 copies the label's quality, paper type and speed into the
        // shared PrinterManager instance.
        progress.startPrint(false, 0, 1, 1, pageIndex -> {
            PrintBitmap pb = LabelManager.renderPage(label, record, model);

            if (pageIndex == 0) {
                PrinterManager printer = PrinterManager.getInstance();
                // The byte casts keep only the low 8 bits of each label setting.
                printer.quality = (byte) label.printQuality;
                printer.gapType = (byte) label.paperType;
                printer.speed = (byte) label.printSpeed;
            }
            return pb;
        });
    }

    /**
     * Loads the original, black-and-white and colour bitmaps of the current record,
     * creating and saving the colour and black-and-white ones where needed.
     *
     * @param status bit 1: original replaced, bit 2: colour image saved,
     *               bit 4: black-and-white image saved
     */
    private void loadBitmaps(int status) {
        // Clearing all three first means a bitmap that is not loaded stays null instead of holding
        // the previous record's image, and the null checks below then regenerate it.
        this.originalBitmap = null;
        this.whiteBlackBitmap = null;
        this.colorBitmap = null;
        MuganRecord record = this.currentRecord;
        String originalPath = record.originalPhotoPath;
        String whiteBlackPath = record.getPhoto();
        // The colour image is kept beside the photo, its name ending in "_cr", so that saving the
        // black-and-white image doesn't overwrite it.
        String colorPath = whiteBlackPath == null ? null : whiteBlackPath.replaceFirst("(\\.\\w+)$", "_cr$1");

        // Each bitmap is loaded only when its path is known; a null path leaves the field null for
        // the steps below.
        if (originalPath != null)
            this.originalBitmap = BitmapUtils.loadFromUriString(this, this.currentRecord.originalPhotoPath,
                    true);

        if (whiteBlackPath != null)
            whiteBlackBitmap = BitmapUtils.loadFromUriString(this, whiteBlackPath, true);

        if (colorPath != null)
            colorBitmap = BitmapUtils.loadFromUriString(this, colorPath, true);

        // With no original, the no_contents drawable stands in and is written to originalPath so
        // later loads find a file; status bit 1 then marks the original as replaced, which forces
        // both derived images to be rebuilt.
        if (originalBitmap == null) {
            //use a placeholder image
            originalBitmap = BitmapUtils.decodeResource(R.drawable.no_contents);

            if (originalPath != null) {
                BitmapUtils.saveToUriString(this, originalBitmap, originalPath);
                status |= 1;
            }
        }

        // Status bits cascade: bit 1 or a missing colour bitmap makes a fresh mutable copy of the
        // original, which sets bit 2 once saved. For example loadBitmaps(0) with all three files
        // present skips both rebuilds, while loadBitmaps(1), used by queryRecord, rebuilds both.
        if ((status & 1) != 0 || colorBitmap == null) {
            //create the colour image
            colorBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);

            if (colorPath != null) {
                BitmapUtils.saveToUriString(this, colorBitmap, colorPath);
                status |= 2;
            }
        }
        // Mask 3 rebuilds the black-and-white image whenever the original was replaced or a colour
        // image was just saved, so a new colour image is followed by a matching black-and-white
        // one; the threshold is seekProgress, 100 unless the seek bar changed it.
        if ((status & 3) != 0 || whiteBlackBitmap == null) {
            //create the BW image
            Bitmap tmpBitmap = BitmapUtils.toGrayscale(colorBitmap);
            whiteBlackBitmap = BitmapUtils.threshold(tmpBitmap, seekProgress);

            if (whiteBlackPath != null) {
                BitmapUtils.saveToUriString(this, whiteBlackBitmap, whiteBlackPath);
                status |= 4;
            }
        }

        {
            // The final status is sent to uiHandler as message 101, which redisplays the
            // black-and-white image on the main thread.
            Message msg = new Message();
            msg.what = 101;
            msg.obj = status;
            uiHandler.sendMessage(msg);

            try {
                // The EXIF rotation comes from the black-and-white file; a non-zero angle queues
                // message 103 after 101 on the same looper, so it rotates the thumbnail that the
                // black-and-white view has just set. Any exception in this block skips the rest of
                // it, including the event post.
                imageRotation = BitmapUtils.readExifRotation(FileUtils2.getPathFromUri(this, Uri.parse(whiteBlackPath)));
                if (imageRotation != 0) {
                    uiHandler.sendEmptyMessage(103);
                }

                // A NamedChain with empty text is posted on the default EventBus after every load,
                // for any subscriber that reacts to it.
                EventBus e_bus = EventBus.getDefault();
                NamedChain nc = new NamedChain();
                nc.withText("");
                e_bus.post(nc);

            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Unlocks the annotation field and focuses it for editing, or locks it after the annotation is
     * confirmed or shown read-only.
     */
    private void setAnnotationFocus(boolean on) {
        if (on) {
            annotationEdit.setFocusable(true);
            annotationEdit.setFocusableInTouchMode(true);
            annotationEdit.requestFocus();
            annotationEdit.findFocus();
        } else {
            annotationEdit.setFocusable(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mugan_mng;
    }

    // =======================================================================
    // Photos
    // =======================================================================

    /** The record currently being viewed and edited in this activity. */
    private MuganRecord currentRecord;
    /** The raw bitmap loaded from the original captured photo file. */
    private Bitmap originalBitmap;
    /** A binary (black-and-white) version of the captured photo. */
    private Bitmap whiteBlackBitmap;
    /** The colour version of the photo. */
    private Bitmap colorBitmap;

    private ImageView picView;           // Show pictures or notes
    private LinearLayout editPicLayout;     // Photo editing

    private LinearLayout cameraLayout;      // Camera
    private LinearLayout saveLayout;        // Storage

    private LinearLayout queryLayout;       // Query
    private LinearLayout retakeLayout;      // Shoot again

    private KMEDTextView codeText;            // Code (Input box)
    private KMEDTextView pidText;             // Product ID (Input box)
    private KMEDTextView pnameText;           // Product Name (Input box)

    private EditText annotationEdit;    // Annotation content
    private EditText noteEdit;          // Notes
    private LinearLayout notesLayout; // Insert annotation control

    private TextView errorTextView; // Insert comment
    private ImageView determineErrorView; // Comment Confirmation
    private ImageView cancelErrorView; // Comment cancel
    private SeekBar seekBar;   // Seekbar to adjust threshold
    private TextView seekBarLabel;  // Label next to the seekbar

    private Button colorButton; // [Color] Prompt
    private Button whiteBlackButton; // [Black and white] Prompt
    private Button notesButton; // [Notes] Prompt

    /** UI message handler for bitmap loading and display events. */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 101 follows loadBitmaps and reshows the black-and-white view, 103
            // rotates the thumbnail by imageRotation, 102 shows the colour bitmap, 104 recomputes
            // the black-and-white bitmap after the seek bar moves.
            switch (msg.what) {
                case 101:
                    // Resetting viewMode defeats showView's same-mode early return, so new bitmaps
                    // appear even if the black-and-white view is already active.
                    viewMode = ViewMode.VIEW_UNKNOWN;
                    showView(ViewMode.VIEW_WHITEBLACK);
                    break;
                case 103:
                    Bitmap created = BitmapUtils.rotate(ProjectSession.thumbnail, imageRotation);
                    ProjectSession.thumbnail = created;
                    break;
                case 102:
                    if (colorBitmap != null){
                        picView.setImageBitmap(colorBitmap);
                        ProjectSession.thumbnail = colorBitmap;
                    }
                    break;
                case 104:
                    // showView first displays the previous black-and-white bitmap, which is
                    // replaced below by one computed with the new threshold; unlike in
                    // loadBitmaps, the new bitmap is not written to disk.
                    showView(ViewMode.VIEW_WHITEBLACK);

                    Bitmap gray = BitmapUtils.toGrayscale(colorBitmap);
                    whiteBlackBitmap = BitmapUtils.threshold(gray, seekProgress);
                    picView.setImageBitmap(whiteBlackBitmap);

                    ProjectSession.thumbnail = whiteBlackBitmap;

                    break;
            }
        }
    };

    private void goBack() {
        finish();
    }

    private void setNoteImage(String note_1_path) {
    }

    /** Queries the cloud server for the record matching the typed code. */
    private void queryRecord() {
        // The typed code is stored into the record before sending, so the query and later saves
        // use the same value.
        currentRecord.setCode(codeText.getText().toString());
        RequestParams params = new RequestParams();
        params.put("code", currentRecord.getCode());
        params.put("uid", KMApplication.getInstance().getUid());
        params.put("location", currentRecord.getLocation());
        params.put("userid", KMApplication.getInstance().getUserId_2());

        // The server reply carries a message shown as a toast and a data object whose photo field
        // replaces the record's photo URI.
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/checker/get"), params, new CloudCallback(){
            @Override
            public void handleResult(JsonWrapper json) {
                String message = json.getString("msg");

                ToastUtil.showText(message);

                JsonWrapper data = json.getObject("data");

                currentRecord.setPhoto(data.getString("photo"));

                // Status 1 regenerates the colour and black-and-white images from the original and
                // saves them under the new photo path instead of reusing files found there.
                loadBitmaps(1);
            }
        });
    }

    /** Looks up the views and sets their listeners. */
    private void initViews() {
        picView = (ImageView) findViewById(R.id.iv_show_camera_bitmaps);
        ScrollView scrollView = (ScrollView) findViewById(R.id.sv_show_picture);

        ViewUtil.setOnClickListener(this, R.id.iv_goback, this);  // Return

        editPicLayout = (LinearLayout) findViewById(R.id.ll_btn_editpic);    // Photo editing
        editPicLayout.setOnClickListener(this);

        cameraLayout = (LinearLayout) findViewById(R.id.ll_btn_camera);      // Take a photo
        cameraLayout.setOnClickListener(this);

        saveLayout = (LinearLayout) findViewById(R.id.ll_btn_save);     // Storage
        saveLayout.setOnClickListener(this);

        queryLayout = (LinearLayout) findViewById(R.id.ll_btn_query);  // Query
        queryLayout.setOnClickListener(this);

        retakeLayout = (LinearLayout) findViewById(R.id.ll_ph_again);  // Shoot again
        retakeLayout.setOnClickListener(this);

        ViewUtil.setOnClickListener(this, R.id.iv_print, this);  // Print

        determineErrorView = (ImageView) findViewById(R.id.iv_show_error_text_determine);
        determineErrorView.setOnClickListener(this);            // Comment confirmation
        cancelErrorView = (ImageView) findViewById(R.id.iv_show_error_text_cancel);
        cancelErrorView.setOnClickListener(this);               // Comment cancel

        annotationEdit = (EditText) findViewById(R.id.et_img_edit_add_text);
        notesLayout = (LinearLayout) findViewById(R.id.ll_notes);
        errorTextView = (TextView) findViewById(R.id.tv_show_error_text);  //Comment content

        codeText = findViewById(R.id.ket_code);
        pidText = findViewById(R.id.ket_pid);
        pnameText = findViewById(R.id.ket_pname);

        // ViewUtil.setOnClickListener's return value is cast to Button and kept so showView can
        // restyle the three mode buttons.
        colorButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_page_colorimage, this);
        whiteBlackButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_page_wbimage, this);
        notesButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_page_notes, this);

        noteEdit = findViewById(R.id.et_text_picture);
        seekBarLabel = (TextView) findViewById(R.id.tv_show_seekbar);
        seekBar = (SeekBar) findViewById(R.id.seekBar_for_pictures);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The threshold is applied only when the user lifts the finger, not on every progress
            // change; message 104 recomputes the black-and-white bitmap on the main thread.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MuganMngActivity.this.seekProgress = seekBar.getProgress();
                uiHandler.sendEmptyMessage(104);
            }
        });
    }

    // =======================================================================
    // UI
    // =======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be looked up before the code below fills the fields and loadBitmaps leads
        // to showView using them.
        initViews();

        // ================================================================
        // Get the initialization parameters. If not, create one.
        // ================================================================
        AppState.mode = 1;

        Intent intent = getIntent();
        try {
            // A missing 'bean' extra leaves currentRecord null and a failed cast is caught, so in
            // both cases the default record below is built.
            currentRecord = (MuganRecord) intent.getSerializableExtra("bean");
        } catch (Exception e) {
            //do nothing
        }

        // Without a passed record a new one is created for the current user with a fixed default
        // code.
        if (currentRecord == null) {
            currentRecord = new MuganRecord();
            currentRecord.setUserId(KMApplication.getInstance().getUid());
            currentRecord.setCode("0522707002761");
        }

        codeText.setText(currentRecord.getCode());
        pidText.setText(currentRecord.getPid());
        pnameText.setText(currentRecord.getPname());
        annotationEdit.setText(currentRecord.getAnnotation());

        // status is reset so the first load uses 0, which regenerates only the images that are not
        // loaded.
        currentRecord.status = 0;
        //load the bitmaps from disk
        loadBitmaps(0);

        // An existing annotation is shown read-only with the confirm and cancel buttons hidden and
        // the label switched to the modify-annotation wording; otherwise the insert-annotation
        // wording is used.
        if (!TextUtils.isEmpty(currentRecord.getAnnotation())) {
            annotationEdit.setVisibility(View.VISIBLE);
            notesLayout.setVisibility(View.VISIBLE);
            determineErrorView.setVisibility(View.GONE);
            cancelErrorView.setVisibility(View.GONE);
            annotationEdit.setText(currentRecord.getAnnotation());

            setAnnotationFocus(false);
            errorTextView.setText("修改批注");
        } else {
            errorTextView.setText("插入批注");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // pendingPhotoUri is static and would otherwise outlive this activity.
        pendingPhotoUri = null;

        // Reclaim internal memory
        bitmapCache.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Common click event handler of the activity's views. */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_goback:
                goBack();
                break;
            case R.id.ll_btn_camera:
                // The record reaches the camera through the static sharedRecord, and a record
                // without an original path gets the tmptmp.jpg file in the embed directory as that
                // path.
                sharedRecord = currentRecord;
                if (currentRecord.originalPhotoPath == null)   // 相机把照片存为拍立得目录下的 tmptmp.jpg
                    currentRecord.originalPhotoPath = Uri.fromFile(new File(ProjectSession.getEmbedDir(), "tmptmp.jpg")).toString();
                // onActivityResult checks only the result code and data, not this request code
                // 2005.
                CameraActivity.startForResult(this, 2005,
                        CameraActivity.CaptureType.IDCARD_POSITIVE, false);
                break;
            case R.id.ll_ph_again: // Shoot again
                // Retaking clears ProjectSession.projectInfo and passes true instead of false as
                // the last camera argument.
                ProjectSession.projectInfo = null;
                CameraActivity.startForResult(this, 2005,
                        CameraActivity.CaptureType.IDCARD_POSITIVE, true);
                break;
            case R.id.ll_btn_query:  // Query
                queryRecord();
                break;
            case R.id.iv_print:  //Print
                // Printing hides the seek bar, then refuses to print when the project name is
                // blank after trimming, since that name is the label's text.
                seekBar.setVisibility(View.GONE);
                seekBarLabel.setVisibility(View.GONE);

                if (pnameText.getText().toString().trim().length() <= 0) {
                    ToastUtil.showText("请添加项目名称！！");
                    return;
                } else {
                    printPage();
                }
                break;
            case R.id.ll_btn_save:  //Save
                saveRecord();
                break;
            case R.id.iv_show_error_text_cancel: // Comment cancel
                // Cancel clears the typed annotation and hides the editor; the record only changes
                // on a later save, which would then store the empty text.
                notesLayout.setVisibility(View.GONE);
                annotationEdit.setVisibility(View.GONE);
                annotationEdit.setText("");
                errorTextView.setText("插入批注");
                break;
            case R.id.iv_show_error_text_determine: // Comment confirmation
                // Confirm locks the field; a blank annotation hides the editor instead of
                // switching the label to the modify wording.
                determineErrorView.setVisibility(View.GONE);
                cancelErrorView.setVisibility(View.GONE);
                setAnnotationFocus(false);

                if (annotationEdit.getText().toString().trim().length() > 0) {
                    errorTextView.setText("修改批注");
                } else {
                    annotationEdit.setVisibility(View.GONE);
                    notesLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_btn_editpic:
                // Opens the annotation editor with confirm and cancel visible and focuses the text
                // field.
                seekBar.setVisibility(View.GONE);
                seekBarLabel.setVisibility(View.GONE);
                notesLayout.setVisibility(View.VISIBLE);
                determineErrorView.setVisibility(View.VISIBLE);
                cancelErrorView.setVisibility(View.VISIBLE);
                annotationEdit.setVisibility(View.VISIBLE);
                setAnnotationFocus(true);
                break;
            case R.id.btn_page_colorimage:  //Color image
                showView(ViewMode.VIEW_COLOR);
                break;
            case R.id.btn_page_wbimage:  // Black and white image
                showView(ViewMode.VIEW_WHITEBLACK);
                break;
            case R.id.btn_page_notes:  //The note picture
                showView(ViewMode.VIEW_NOTES);
                break;
        }
    }

    /**
     * Receives the result of the {@link CameraActivity} and reloads the bitmaps
     * with the returned status.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result with data reloads the bitmaps; the status extra defaults to 0,
        // so without it only images that are not loaded are regenerated.
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                int status = intent.getIntExtra("status", 0);
                loadBitmaps(status);
            }
        }
    }

    public void refreshNotesView() {
    }

    /**
     * Scales the photo at the given URI, saves it to a temporary PNG file and
     * uploads it to the server. On success the returned photo is stored in the
     * current record.
     */
    @SuppressLint("SdCardPath")
    void uploadPhoto(String uri) {
        // The photo is loaded from the URI, passed to cropToSize with 210 x 280 and 256, written
        // to a temporary PNG and uploaded as a file with the user id and code.
        Bitmap bitmap = BitmapUtils.loadFromUri(this, Uri.parse(uri));

        int WIDTH = 210, HEIGHT = 280, BASE = 256;
        bitmap = BitmapUtils.cropToSize(bitmap, WIDTH, HEIGHT, BASE);

        String tmpFileName = AppConfig.getTempPath(".png");
        BitmapUtils.saveToFile(bitmap, tmpFileName);

        File f = new File(tmpFileName);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", KMApplication.getInstance().getUserId_2());
        params.put("code", currentRecord.getCode());

        HttpClient.upload(this, KMConfig.serverUrl("http://203.0.113.10:8085/checker/upldPhoto"), f, tmpFileName, params, new NetworkCallback(){
            @Override
            public void onData(String data) {
                Logger.logPlain("resp=" + data);

                JsonWrapper json = new JsonWrapper(data);
                String msg = json.getString("msg");

                // On an OK code the returned photo value becomes the record's photo and
                // loadBitmaps(0) reloads from it; any other code only shows the message.
                if ("OK".equals(json.getString("code"))) {
                    currentRecord.setPhoto(json.getString("photo"));
                    loadBitmaps(0);
                } else {
                    ToastUtil.showText(msg);
                }
            }
        });

    }
    private void saveRecord() {

        // All fields and the current location are copied into the record before the code check, so
        // they are kept even when saving stops for a blank code.
        currentRecord.setCode(codeText.getText().toString());
        currentRecord.setPid(pidText.getText().toString());
        currentRecord.setPname(pnameText.getText().toString());
        currentRecord.setAnnotation(annotationEdit.getText().toString());
        currentRecord.setLocation(LocationHelper.getLocationString());

        // TextUtils.isEmpty does not trim, so a code made of spaces passes this check.
        if (TextUtils.isEmpty(currentRecord.getCode())) {
            ToastUtil.showText("请输入条码！！");
            return;
        }

        // Register the record on the server first
        {
            RequestParams params = new RequestParams();
            params.put("code", currentRecord.getCode());
            params.put("uid", KMApplication.getInstance().getUid());
            params.put("location", currentRecord.getLocation());
            params.put("userid", KMApplication.getInstance().getUserId_2());

            HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/checker/register"), params, new NetworkCallback(){
                @Override
                public void onData(String data) {
                    JsonWrapper json = new JsonWrapper(data);
                    String code = json.getString("code");
                    String msg = json.getString("msg");

                    // Registration counts as done on an OK code or when the message says the code
                    // is already registered, so saving an existing record still uploads its photo;
                    // without an original photo path nothing is uploaded.
                    if ("OK".equals(code) || "编码已登记".equals(msg)) {
                        //Then upload the photo
                        ToastUtil.showText(msg);
                        if (currentRecord.originalPhotoPath != null)
                            uploadPhoto(currentRecord.originalPhotoPath);
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logPlain("************* on NewIntent");
        try {
            // A record arriving while the activity runs replaces the current one; its status
            // drives loadBitmaps and is then reset to 0 so it isn't applied again, and a missing
            // record leaves everything as it was.
            MuganRecord record = (MuganRecord) intent.getSerializableExtra("bean");
            if (record != null) {
                currentRecord = record;
                codeText.setText(currentRecord.getCode());
                pidText.setText(currentRecord.getPid());
                pnameText.setText(currentRecord.getPname());

                loadBitmaps(currentRecord.status);
                currentRecord.status = 0;
            }
        } catch (Exception e) {
            //do nothing
        }
    }
}
