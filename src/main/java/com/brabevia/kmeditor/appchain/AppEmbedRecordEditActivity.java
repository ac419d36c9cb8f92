/*
 * Edits one Question record: its name, its text, its notes and a photo kept in three forms (the
 * original, a color copy and a thresholded black-and-white copy). On create, on a new intent and
 * after a camera result, loadImages loads the record's image files, rebuilds and saves any missing
 * or outdated form according to a bit mask, and queues messages to a main-looper Handler that
 * switches the display. Whichever bitmap is shown is also written to the shared static
 * ProjectSession.thumbnail. Saving writes the fields and bitmaps through EmbedDatabase, either
 * updating an existing uuid or inserting under a fresh time-based id, and then posts a NamedChain
 * event. Printing builds a small label holding a 2D barcode of the question id and the name.
 */
package com.brabevia.kmeditor.appchain;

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

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;
import com.brabevia.kmeditor.appchain.chain.NamedChain;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.appchain.project.Question;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import app.print.progress.ConfirmDialog;
import app.print.progress.PrintProgressDialog;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.crypto.PrinterManager;
import app.table.Record;
import app.printer.tspl.PrintBitmap;
import app.element.BarcodeElement2D;
import app.element.Label;
import app.element.TextElement;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

public class AppEmbedRecordEditActivity extends BaseActivity
                                        implements View.OnClickListener {
    private LinearLayout editPicLayout, cameraLayout, saveLayout, notesLayout, retakeLayout;
    private KMEDTextView nameText;
    private EditText pictureTextEdit;
    /**
     * Gray-level cutoff passed to BitmapUtils.threshold when the black-and-white image is built.
     * The seek bar sets it from its progress when the user lets go, so its range follows the seek
     * bar's range.
     */
    public int threshold = 100;
    private ImageView pictureView;
    private EditText noteEdit;
    private ImageView noteCancelButton, noteConfirmButton;
    private TextView noteHintText, seekBarLabel;
    private LinearLayout notesContainer;
    private Button blackWhiteButton, colorButton, notesButton;
    private SeekBar seekBar;
    private Question question;

    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private Bitmap photoBitmap, blackWhiteBitmap, colorBitmap;
    private ViewMode viewMode = ViewMode.VIEW_UNKNOWN;
    /**
     * Static, so every instance shares it. loadImages stores here the rotation read from the
     * black-and-white file's EXIF data, and message 103 passes it to BitmapUtils.rotate.
     */
    public static int pageCount = 0;
    private static final int REQUEST_CODE_IMAGE = 2005;

    /**
     * Static URI that the notes view uses when question.picPath is null; onDestroy clears it.
     */
    public static Uri fallbackUri = null;

    private enum ViewMode {
        VIEW_COLOR,
        VIEW_WHITEBLACK,
        VIEW_NOTES,
        VIEW_UNKNOWN
    }
    /**
     * Handles messages on the main looper, so messages sent from loadImages and the seek bar run
     * after the current call returns, in the order they were sent. Each case touches views or the
     * shared thumbnail, and Android requires view work on that thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 101 ignores msg.obj. It only switches to the black-and-white view, which
                // also points the thumbnail at blackWhiteBitmap.
                case 101:
                    setViewMode(ViewMode.VIEW_WHITEBLACK);
                    break;
                case 102:
                    if (colorBitmap != null) {
                        pictureView.setImageBitmap(colorBitmap);
                        ProjectSession.thumbnail = colorBitmap;
                    }
                    break;
                // loadImages sends 103 after 101, so this rotates the thumbnail that 101 has just
                // set to the black-and-white bitmap.
                case 103:
                    //按 EXIF 角度旋转缩略图
                    ProjectSession.thumbnail = BitmapUtils.rotate(ProjectSession.thumbnail, pageCount);
                    break;
                // Rebuilds the black-and-white image from the color copy with the current
                // threshold: whiteBackground first, then threshold. The result is shown and
                // becomes the thumbnail, but it is written to disk only by storeRecord.
                case 104:
                    setViewMode(ViewMode.VIEW_WHITEBLACK);
                    Bitmap bitmap = BitmapUtils.whiteBackground(colorBitmap);
                    blackWhiteBitmap = BitmapUtils.threshold(bitmap, threshold);
                    pictureView.setImageBitmap(blackWhiteBitmap);
                    ProjectSession.thumbnail = blackWhiteBitmap;
                    break;
            }
        }
    };

    //加载layout
    @Override
    protected int getLayoutId() {return R.layout.activity_appchain_embed_edit;}
    //  初始化控件
    private void initViews(){
//图片显示相关界面
        pictureView =findViewById(R.id.iv_show_camera_bitmaps);
        ScrollView picScroll = findViewById(R.id.sv_show_picture);
//底部按钮栏区域及事件监听
        ViewUtil.setOnClickListener(this, R.id.iv_goback, this);
        editPicLayout = findViewById(R.id.ll_btn_editpic);
        editPicLayout.setOnClickListener(this);
        cameraLayout=findViewById(R.id.ll_btn_camera);
        cameraLayout.setOnClickListener(this);
        saveLayout=findViewById(R.id.ll_btn_save);
        saveLayout.setOnClickListener(this);
        notesLayout=findViewById(R.id.ll_btn_notes);
        notesLayout.setOnClickListener(this);
        retakeLayout=findViewById(R.id.ll_ph_again);
        retakeLayout.setOnClickListener(this);

//打印按钮
        ViewUtil.setOnClickListener(this, R.id.iv_print, this);

//批注输入区域
        noteConfirmButton =findViewById(R.id.iv_show_error_text_determine);
        noteConfirmButton.setOnClickListener(this);
        noteCancelButton =findViewById(R.id.iv_show_error_text_cancel);
        noteCancelButton.setOnClickListener(this);
        noteEdit =findViewById(R.id.et_img_edit_add_text);
        //输入界面布局：用于整体显示隐藏
        notesContainer =findViewById(R.id.ll_notes);
        //提示及物品名称
        noteHintText = findViewById(R.id.tv_show_error_text);
        nameText =findViewById(R.id.et_qname);
        // ViewUtil.setOnClickListener returns the view it bound, and that view is cast to Button
        // here so setViewMode can restyle it.
        colorButton = (Button)ViewUtil.setOnClickListener(this, R.id.btn_page_colorimage, this);
        blackWhiteButton = (Button)ViewUtil.setOnClickListener(this, R.id.btn_page_wbimage, this);
        notesButton = (Button)ViewUtil.setOnClickListener(this, R.id.btn_page_notes, this);
        pictureTextEdit =findViewById(R.id.et_text_picture);
//seekbar相关
        seekBarLabel = findViewById(R.id.tv_show_seekbar);
        seekBar = findViewById(R.id.seekBar_for_pictures);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //不用处理
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //不用处理
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //调整 threshold
                threshold = seekBar.getProgress();
                // The image is rebuilt through message 104 only when the drag ends, so it is
                // rebuilt once per drag and not on each progress step.
                handler.sendEmptyMessage(104);
            }
        });
    }
    //切换显示 => button
    private void setViewMode(ViewMode nextType){
        if(viewMode == nextType){
            return;
        }else{
            // Each mode restyles the three tab buttons and then chooses what fills the picture
            // area. When an image is shown, ProjectSession.thumbnail is set to the matching
            // bitmap.
            switch (nextType){
                case VIEW_COLOR:
                    blackWhiteButton.setBackgroundResource(R.drawable.circleleft_light_gray);
                    blackWhiteButton.setTextColor(ContextCompat.getColor(this,R.color.colorGrayOne));
                    colorButton.setBackgroundResource(R.color.colorGrayTwo);
                    colorButton.setTextColor(ContextCompat.getColor(this,R.color.colorWhite));
                    notesButton.setBackgroundResource(R.drawable.circleright_light_blue);
                    notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                    pictureView.setVisibility(View.VISIBLE);
                    pictureTextEdit.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    seekBarLabel.setVisibility(View.GONE);
                    pictureView.setImageBitmap(colorBitmap);
                    ProjectSession.thumbnail = colorBitmap;
                    break;
                case VIEW_WHITEBLACK:
                    blackWhiteButton.setBackgroundResource(R.drawable.circleleft_dark_gray);
                    blackWhiteButton.setTextColor(ContextCompat.getColor(this,R.color.colorWhite));
                    colorButton.setBackgroundResource(R.color.seekbarBackground);
                    colorButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                    notesButton.setBackgroundResource(R.drawable.circleright_light_blue);
                    notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                    pictureView.setVisibility(View.VISIBLE);
                    pictureTextEdit.setVisibility(View.GONE);
                    // The threshold slider appears only when the question does not lock its
                    // threshold.
                    if(!question.thresholdLocked) {
                        seekBar.setVisibility(View.VISIBLE);
                        seekBarLabel.setVisibility(View.VISIBLE);
                    }
                    pictureView.setImageBitmap(blackWhiteBitmap);
                    ProjectSession.thumbnail = blackWhiteBitmap;
                    break;
                case VIEW_NOTES:
                    blackWhiteButton.setBackgroundResource(R.drawable.circleleft_light_gray);
                    blackWhiteButton.setTextColor(ContextCompat.getColor(this,R.color.colorGrayOne));
                    colorButton.setBackgroundResource(R.color.seekbarBackground);
                    colorButton.setTextColor(ContextCompat.getColor(this, R.color.colorGrayOne));
                    notesButton.setBackgroundResource(R.drawable.circleright_blue);
                    notesButton.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                    pictureView.setVisibility(View.GONE);
                    pictureTextEdit.setVisibility(View.VISIBLE);
                    pictureTextEdit.setText("");
                    // The picture source is question.picPath when set, otherwise the static
                    // fallbackUri. It is resolved to a file path before loading.
                    String pstr = question.picPath;
                    Uri uri = fallbackUri;
                    if (pstr != null) {
                        uri = Uri.parse(pstr);
                    }
                    String path = FileUtils2.getPathFromUri(this, uri);
                    loadNoteImage(path);
                    onPhotoLoaded();
                    break;
                default:
                    break;
            }
        }
    }
//打印相关
    private void startPrint() {
//模板设定
        Label label = new Label("记录", 30f, 12f);
        label.modelId = "EMBED_LABEL0001";
        label.addElement(new BarcodeElement2D(label, question.questionId, 1f, 1f, 10f, 10f, 1f));
        TextElement element = new TextElement(label, nameText.getText().toString().trim(), 12f, 1f,20f, 10f, 0, 0, 1);
        element.adjustEnabled = true;
        label.addElement(element);
        label.printer.rotation = 90;

        // An empty Record and the current printer's device name are passed to
        // LabelManager.renderPage for each page.
        Record record = new Record();
        String record_map = PrinterManager.getPrinter().getDeviceName();
        Logger.logPlain("生成页面打印");

        PrintProgressDialog dialog = PrintProgressDialog.getInstance();
        PrintProgressDialog.show(this, true);
        // The callback renders the page at each position. Only at position 0 does it copy the
        // label's quality, paper type and speed into the PrinterManager singleton, so those values
        // are set once, before the first page is returned.
        dialog.startPrint(false, 0, 1, 1,
            (pos) -> {
                PrintBitmap pbm = LabelManager.renderPage(label, record, record_map);
                if(pos == 0) {
                    PrinterManager printManager = PrinterManager.getInstance();
                    printManager.quality = (byte)label.printQuality;
                    printManager.gapType = (byte)label.paperType;
                    printManager.speed = (byte)label.printSpeed;
                }
                return pbm;
            }
        );
    }

    //  按钮事件功能
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_goback:
                closeActivity();
                break;
            case R.id.btn_page_colorimage:
                setViewMode(ViewMode.VIEW_COLOR);
                break;

            case R.id.btn_page_wbimage:
                setViewMode(ViewMode.VIEW_WHITEBLACK);

                break;
            case R.id.btn_page_notes:
                setViewMode(ViewMode.VIEW_NOTES);
                break;
            case R.id.ll_btn_camera:
                // The current edits are written into question and published through
                // ProjectSession.projectInfo before the camera opens. The retake case instead
                // clears projectInfo and passes true as the last argument.
                question.questionName = nameText.getText().toString().trim();
                question.questionContent = pictureTextEdit.getText().toString();
                question.questionNotes = noteEdit.getText().toString();
                ProjectSession.projectInfo = question;
                CameraActivity.startForResult(this, REQUEST_CODE_IMAGE, CameraActivity.CaptureType.IDCARD_POSITIVE, false);
                break;
            case R.id.ll_ph_again:
                ProjectSession.projectInfo = null;
                CameraActivity.startForResult(this, REQUEST_CODE_IMAGE, CameraActivity.CaptureType.IDCARD_POSITIVE, true);
                break;
            case R.id.ll_btn_notes:
                seekBar.setVisibility(View.GONE);
                seekBarLabel.setVisibility(View.GONE);
                notesContainer.setVisibility(View.VISIBLE);
                noteConfirmButton.setVisibility(View.VISIBLE);
                noteCancelButton.setVisibility(View.VISIBLE);
                noteEdit.setVisibility(View.VISIBLE);
                // Focusability is restored here because confirming a note turns it off.
                setNoteFocus(true);
                break;
            case R.id.ll_btn_save:
                saveRecord();
                break;
            case R.id.iv_print:
                seekBar.setVisibility(View.GONE);
                seekBarLabel.setVisibility(View.GONE);
                // Printing needs a non-empty trimmed name, because the name becomes the label
                // text.
                if(nameText.getText().toString().trim().length()<=0){
                    ToastUtil.showText("请添加物品名称！！");
                    break;
                }else{
                    startPrint();
                }
                 break;
            // Cancel hides the panel and discards the typed note.
            case R.id.iv_show_error_text_cancel:
                notesContainer.setVisibility(View.GONE);
                noteEdit.setVisibility(View.GONE);
                noteEdit.setText("");
                noteHintText.setText("插入批注");
                break;
            // Confirm keeps a non-empty note visible but unfocusable. A blank note closes the
            // panel as cancel does, but its text is not cleared.
            case R.id.iv_show_error_text_determine:
                noteConfirmButton.setVisibility(View.GONE);
                noteCancelButton.setVisibility(View.GONE);
                setNoteFocus(false);
                if(noteEdit.getText().toString().trim().length()>0){
                    noteHintText.setText("修改批注");
                }else{
                    noteEdit.setVisibility(View.GONE);
                    notesContainer.setVisibility(View.GONE);
                }
                break;
        }
    }
    //    保存记录
    private void saveRecord(){
        // Unlike the camera path, the name is not trimmed here, so a name made only of spaces
        // passes the empty check.
        question.questionName = nameText.getText().toString();
        question.questionContent = pictureTextEdit.getText().toString();
        question.questionNotes = noteEdit.getText().toString();
        if(TextUtils.isEmpty(question.questionName)){
            ToastUtil.showText("请输入记录名称！！");
            return;
        } else {
            if(TextUtils.isEmpty(question.bookId)) {
                EmbedBookDialog bookDialog = new EmbedBookDialog(this);
                // The dialog returns a '|'-separated string: field 3 is used as the book id and
                // field 0 as the name shown in the confirmation. For example, "A|x|y|B" stores
                // into book "B" named "A". An empty result or "2" only dismisses the dialog.
                bookDialog.setListener(bookId -> {
                    Logger.logPlain("To--》"+bookId);
                    if(!TextUtils.isEmpty(bookId) && !bookId.equals("2")) {
                        String[] barr = bookId.split("[|]");
                        String s = barr[0];
                        storeRecord(barr[3], s);
                    }
                    else {
                        bookDialog.dismiss();
                    }
                }
                );
                bookDialog.show();
            } else {
                storeRecord(question.bookId, null);
            }

        }
    }

    private void storeRecord(String bookId, String bookName) {
        // Moving a record that already belongs to a different book asks for confirmation first,
        // and storing goes on only when ConfirmDialog.confirm returns -1. A first save, with no
        // bookId yet, skips the question.
        if(!TextUtils.isEmpty(question.bookId) && !question.bookId.equals(bookId)) {
            int status = ConfirmDialog.confirm("要另存到" + bookName + "吗？");
            if(status != -1) {
                return;
            }
        }

        // Holds the database call's result, which the success toast shows.
        int status = 0;
        question.bookId = bookId;
        question.questionName = nameText.getText().toString();
        question.questionContent = pictureTextEdit.getText().toString();
        question.questionNotes = noteEdit.getText().toString();
        String uuid = question.uuid;
        // A real uuid means the record already exists. It is updated in place, questionId falls
        // back to the uuid, and the color and black-and-white files are rewritten at their current
        // paths; the original photo file is not rewritten.
        if(!TextUtils.isEmpty(uuid) && !uuid.equals("tmptmp")) {
            if (TextUtils.isEmpty(question.questionId)) {
                question.questionId = uuid;
            }

            status = EmbedDatabase.updateRecord(uuid, question, this);
            BitmapUtils.saveToUriString(this, blackWhiteBitmap, question.getBwPicPath());
            BitmapUtils.saveToUriString(this, colorBitmap, question.getCrPicPath());
        }
        else {
//插入新记录到数据库，iv数据确定
            uuid = StringUtils.currentTimeMillisString();
            question.questionId = uuid;
            // Images still at the scratch tmptmp path get a new file named after the new id:
            // picPath is pointed there and all three bitmaps are written. The color and
            // black-and-white paths are read only after picPath changes.
            if(question.picPath.contains("tmptmp")) {
                String pt = ProjectSession.getEmbedDir();
                question.picPath = Uri.fromFile(new File(pt, uuid + ".jpg")).toString();
                String ipath = question.picPath;
                String cpath = question.getCrPicPath();
                String bpath = question.getBwPicPath();

                BitmapUtils.saveToUriString(this, photoBitmap, ipath);
                BitmapUtils.saveToUriString(this, colorBitmap, cpath);
                BitmapUtils.saveToUriString(this, blackWhiteBitmap, bpath);
            }
            question.uuid = uuid;
            status = EmbedDatabase.insertRecord(uuid, question, this);
        }
        ToastUtil.showText("成功加入登记簿！！" + status);
        // An empty NamedChain is posted on the default EventBus after each save, as loadImages
        // also does after each reload.
        EventBus eventBus = EventBus.getDefault();
        NamedChain chain = new NamedChain();
        chain.withText("");
        eventBus.post(chain);
    }

    private void closeActivity(){
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the intent is read, because the values below go straight into
        // them. A missing or unreadable extra yields a fresh Question marked with the "tmptmp"
        // uuid, which storeRecord later treats as new.
        super.onCreate(savedInstanceState);
        initViews();
        Intent mIntent = getIntent();
        try {
            question = (Question)mIntent.getSerializableExtra("question");
        } catch (Exception e) {
        }

        if(question == null) {
            question = new Question();
            question.uuid = "tmptmp";
        }

        nameText.setText(question.questionName);
        pictureTextEdit.setText(question.questionContent);
        noteEdit.setText(question.questionNotes);

        // question.checked carries the image update bits for loadImages and is reset to 0 once
        // they are used.
        int status = question.checked;
        loadImages(status);
        question.checked = 0;
        // A stored note opens the notes panel in its confirmed state: visible, not focusable, with
        // no confirm or cancel buttons.
        if(!TextUtils.isEmpty(question.questionNotes)) {
            noteEdit.setVisibility(View.VISIBLE);
            notesContainer.setVisibility(View.VISIBLE);
            noteConfirmButton.setVisibility(View.GONE);
            noteCancelButton.setVisibility(View.GONE);
            noteEdit.setText(question.questionNotes);
            setNoteFocus(false);
            noteHintText.setText("修改批注");
        }
        else {
            noteHintText.setText("插入批注");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static fallback URI and the question's picture path when the screen is
        // destroyed.
        fallbackUri = null;
        question.picPath = null;
        bitmapList.clear();
    }

    public void onPhotoLoaded() {
    }

    private void loadNoteImage(String filePath) {

    }
    private void loadImages(int status) {
        String bwPath;
        String crPath;
        String iPath;

        // With no picPath, the images point at a scratch tmptmp.jpg in the embed directory and all
        // bitmaps start empty, so the steps below rebuild them from the placeholder.
        if(TextUtils.isEmpty(question.picPath)) {
            String pt = ProjectSession.getEmbedDir();
            question.picPath = Uri.fromFile(new File(pt, "tmptmp.jpg")).toString();
            iPath = question.picPath;
            bwPath = question.getBwPicPath();
            crPath = question.getCrPicPath();
            photoBitmap = null;
            blackWhiteBitmap = null;
            colorBitmap = null;
        }
        else {
            iPath = question.picPath;
            bwPath = question.getBwPicPath();
            crPath = question.getCrPicPath();
            photoBitmap = BitmapUtils.loadFromUriString(this, question.picPath, true);
            blackWhiteBitmap = BitmapUtils.loadFromUriString(this, bwPath, true);
            colorBitmap  = BitmapUtils.loadFromUriString(this, crPath, true);
        }

        // status 位：1 原图已更新，2 彩色图已更新，4 黑白图已更新
        if(photoBitmap == null) {
            // A missing original is replaced by the no_contents drawable, saved to iPath and
            // flagged, so both copies are rebuilt from it.
            photoBitmap = BitmapUtils.decodeResource(R.drawable.no_contents);
            BitmapUtils.saveToUriString(this, photoBitmap, iPath);
            status |= 1;
        }
        if((status & 1) != 0 || colorBitmap == null) {
            colorBitmap = photoBitmap.copy(photoBitmap.getConfig(), true);
            BitmapUtils.saveToUriString(this, colorBitmap, crPath);
            status |= 2;
        }
        // The black-and-white image is rebuilt whenever the photo or color bit is set, using the
        // current threshold.
        if((status & 3) != 0 || blackWhiteBitmap == null) {
            Bitmap high = BitmapUtils.whiteBackground(colorBitmap);
            blackWhiteBitmap = BitmapUtils.threshold(high, threshold);
            BitmapUtils.saveToUriString(this, blackWhiteBitmap, bwPath);
            status |= 4;
        }

        // The view switch is queued on the main looper instead of being called directly. obj
        // carries the status, but handler case 101 does not read it.
        Message message = new Message();
        message.what = 101;
        message.obj = status;
        handler.sendMessage(message);

        // Rotation is read from the black-and-white file's EXIF data. A non-zero value queues
        // message 103 behind 101.
        String ipath = FileUtils2.getPathFromUri(this, Uri.parse(bwPath));
        pageCount = BitmapUtils.readExifRotation(ipath);
        if(pageCount != 0) {
            handler.sendEmptyMessage(103);
        }

        EventBus eventBus = EventBus.getDefault();
        NamedChain chain = new NamedChain();
        chain.withText("");
        eventBus.post(chain);
    }

    // focus for note view
    private void setNoteFocus(boolean focus) {
        // requestFocus has no effect on a view that the false branch made unfocusable, so
        // focusability is restored before focus is requested.
        if(focus) {
            noteEdit.setFocusable(true);
            noteEdit.setFocusableInTouchMode(true);
            noteEdit.requestFocus();
            noteEdit.findFocus();
        }
        else {
            noteEdit.setFocusable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result that carries data reloads the images, using the status bits
        // returned from the camera screen.
        if(resultCode == RESULT_OK && data != null) {
            int status = data.getIntExtra("status", 0);
            loadImages(status);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still passes the key on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logPlain("************* on NewIntent");
        try {
            // A new intent with a question replaces the current one, refreshes the three text
            // fields and reloads the images, using checked as onCreate does. Without a question
            // extra, or if reading it throws, the screen stays as it was.
            Question newQuestion =  (Question)intent.getSerializableExtra("question");
            if(newQuestion != null) {
                question = newQuestion;
                nameText.setText(question.questionName);
                pictureTextEdit.setText(question.questionContent);
                noteEdit.setText(question.questionNotes);

                int status = question.checked;
                loadImages(status);
                question.checked = 0;
            }
        } catch (Exception e) {
        }

    }

}
