/*
 * Shows a captcha image in a dialog activity and sends the typed answer through sendService.
 * onCreate reads id, url and type from the intent extras, and for the captcha type starts a
 * FormAction that reads the stored entry for that id or, when none is usable, asks for it to be
 * fetched. Results arrive either in onPostExecute, which builds the form with fillCaptcha, or in
 * onParseResponse, which is registered only between onResume and onPause and switches on the reply
 * code. The captchaUrl field is shared: parsing the content sets it, and the submit listener later
 * sends the answer to it.
 */
package fr.obrinor.jdcaptcha;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnovik.common.FragmentDialogActivity;
import com.dalnovik.ui.Button;
import com.dalnovik.ui.GIFView;
import com.dalnovik.ui.ImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalFormDialog extends FragmentDialogActivity {
    
    
    /**
     * Reply codes placed in each request bundle under responseOK, responseFail and so on;
     * parseResponse switches on whichever comes back under "response".
     */
    private static final int RESPONSE_FAIL = 202;
    private static final int RESPONSE_INTERNAL = 203;
    private static final int RESPONSE_EXPIRED = 204;
    private static final int RESPONSE_CAPTCHA = 205;
    private static final int RESPONSE_CLOSE = 207;
    private static final int RESPONSE_NOTREGISTERED = 208;
    private static final int RESPONSE_READ = 209;
    
    /**
     * First parameter of FormAction.execute, selecting between submitting an answer and loading
     * the captcha.
     */
    private static final String ACTION_SEND = "send";
    private static final String ACTION_CAPTCHA = "captcha";
    
    public static final String SERVICE_ID = "InternalFormDialog";
    
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    private LinearLayout contentView;
    private LayoutInflater layoutInflater;
    /**
     * Captcha id from the intent extras; it keys the Log entry, the notification cancelled in
     * onCreate and the "id" parameter of fetch and send requests.
     */
    private int id = 0;
    /**
     * Set whenever captcha content is parsed, in FormAction or parseResponse, and used by the
     * submit listener as the URL template for ACTION_SEND.
     */
    private String captchaUrl;
    
    Messenger messenger = null;
    
    /**
     * Hides all three buttons and caches contentView; fillCaptcha and the listeners use these
     * fields, and fillCaptcha makes only the positive and negative buttons visible again.
     */
    public void initUI() {
        positiveButton = (Button) findViewById(R.id.button0);
        neutralButton = (Button) findViewById(R.id.button1);
        negativeButton = (Button) findViewById(R.id.button2);
        
        positiveButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        
        contentView = (LinearLayout) findViewById(R.id.content);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setServiceID(SERVICE_ID, true, false);
        
        layoutInflater = getLayoutInflater();
        
        setContentView(R.layout.internal_form_dialog);
        
        // Without extras there is no id or url to work with, so the activity finishes at once.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getInt("id");
            String url = extras.getString("url");
            String type = extras.getString("type");
            
            if (type != null) {
                // Only the captcha type builds a form; any other or missing type leaves the
                // content empty, though the notification is still cancelled below.
                if (type.equals(InternalFormDialog.ACTION_CAPTCHA)) {
                    setTitle(new StringBuilder(Utilities.getString(context, R.string.app_name))
                        .append(" - ")
                        .append(Utilities.getString(context, R.string.captcha)).toString());
                    
                    // This progress dialog stays up until onPostExecute or parseResponse dismisses
                    // it.
                    showProgressDialog(R.string.loading);
                    
                    (new FormAction(id)).execute(new String[] { ACTION_CAPTCHA, url });
                }
            }
            
            // Cancels any notification carrying the captcha id.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        } else {
            finish();
        }
    }
    
    /**
     * While paused no response handler is set; onResume sets it again together with the current
     * instance.
     */
    protected void onPause() {
        super.onPause();
        setOnParseResponse(null);
    }
    
    protected void onResume() {
        super.onResume();
        setInstance(this);
        setOnParseResponse(onParseResponse);
    }
    
    /**
     * Runs request building and Log reads in doInBackground, then updates views in onPostExecute
     * on the UI thread. Parameters are {ACTION_CAPTCHA, url} for loading and {ACTION_SEND,
     * urlTemplate, answer} for submitting.
     */
    private class FormAction extends AsyncTask<String, Void, Integer> {
        private static final int STATUS_OK = 1;
        private static final int STATUS_FAIL = 2;
        
        private int id;
        private String action;
        private String content;
        private String captchaForm;
        
        public FormAction(int id) {
            this.id = id;
            // content stays null for ACTION_SEND, since only the load branch reads it.
            content = null;
        }
        
        @Override
        protected Integer doInBackground(String... param) {
            Integer ret = STATUS_OK;
            action = param[0];
            
            // Submit branch: the URL-encoded answer replaces "%s" in the captcha URL, so a
            // template ending "?c=%s" with answer "a b" becomes "?c=a+b", because URLEncoder turns
            // spaces into "+".
            if (action.equals(ACTION_SEND)) {
                try {
                    Bundle sendBundle = new Bundle();
                    Bundle parameters = new Bundle();
                    sendBundle.putInt("action", 108);
                    sendBundle.putInt("caller", 0);
                    // A successful send comes back as RESPONSE_CLOSE, which makes parseResponse
                    // finish the activity.
                    sendBundle.putInt("responseOK", InternalFormDialog.RESPONSE_CLOSE);
                    sendBundle.putInt("responseFail", InternalFormDialog.RESPONSE_FAIL);
                    sendBundle.putInt("responseExpired", InternalFormDialog.RESPONSE_EXPIRED);
                    sendBundle.putInt("responseNotRegistered", InternalFormDialog.RESPONSE_NOTREGISTERED);
                    
                    parameters.putInt("action", 0);
                    parameters.putString("url", param[1].replace("%s", URLEncoder.encode(param[2], "UTF-8")));
                    parameters.putInt("id", id);
                    
                    sendBundle.putBundle("parameters", parameters);
                    
                    // A false return from sendService becomes STATUS_FAIL, so onPostExecute shows
                    // the internal error dialog.
                    if (!sendService(200, sendBundle)) {
                        ret = STATUS_FAIL;
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this catch only
                    // satisfies the checked exception.
                    Log.e("Unsupported encoding", e);
                    
                    ret = STATUS_FAIL;
                }
            } else {
                // Load branch: reads the stored content and served counter for this id before
                // deciding whether a fetch is needed.
                Log db = new Log(context, id);
                content = db.getContent();
                int served = db.getServed();
                
                // For captchas the content is JSON whose "captcha" key holds the base64 image,
                // "url" the submit URL and "result" a prefilled answer.
                if (content != null && !content.equals("")) {
                    if (action.equals(ACTION_CAPTCHA)) {
                        // Cleared first so a URL from an earlier parse is not reused when this
                        // entry has none.
                        captchaUrl = null;
                        try {
                            JSONObject json = new JSONObject(content);
                            
                            if (json.has("captcha")) {
                                content = json.getString("captcha");
                            }
                            
                            if (json.has("url")) {
                                captchaUrl = json.getString("url");
                            }
                            
                            if (json.has("result")) {
                                captchaForm = json.getString("result");
                            }
                            
                            // Without a submit URL the captcha cannot be answered, so content is
                            // cleared and the fetch branch below runs instead.
                            if (captchaUrl == null) {
                                content = null;
                            }
                        } catch (JSONException e) {
                            // On a parse error content keeps the raw text and captchaUrl stays
                            // null, so fillCaptcha will try to decode the raw text as base64.
                            Log.e("Fail parsing content: " + content, e);
                        }
                    }
                }
                
                if (content != null && !content.equals("")) {
                    // Report the captcha as read
                    if (served > 0) {
                        if (!db.getUID().equals("")) {
                            Bundle sendBundle = new Bundle();
                            Bundle parameters = new Bundle();
                            sendBundle.putInt("action", 108);
                            sendBundle.putInt("caller", 0);
                            sendBundle.putInt("responseOK", InternalFormDialog.RESPONSE_READ);
                            sendBundle.putInt("responseFail", InternalFormDialog.RESPONSE_FAIL);
                            sendBundle.putInt("responseExpired", InternalFormDialog.RESPONSE_EXPIRED);
                            sendBundle.putInt("responseNotRegistered", InternalFormDialog.RESPONSE_NOTREGISTERED);
                            
                            parameters.putInt("action", 1);
                            parameters.putString("uid", db.getUID());
                            
                            sendBundle.putBundle("parameters", parameters);
                            
                            // The result of the read report is ignored and never changes ret.
                            sendService(200, sendBundle);
                        }
                        
                        db.resetServed();
                    }
                } else {
                    // No usable content: asks for the url to be fetched (parameters action 0); the
                    // RESPONSE_CAPTCHA reply is handled in parseResponse, which reads the Log
                    // entry again.
                    Bundle sendBundle = new Bundle();
                    Bundle parameters = new Bundle();
                    sendBundle.putInt("action", 108);
                    sendBundle.putInt("caller", 0);
                    
                    if (action.equals(ACTION_CAPTCHA)) {
                        sendBundle.putInt("responseOK", InternalFormDialog.RESPONSE_CAPTCHA);
                    }
                    
                    sendBundle.putInt("responseFail", InternalFormDialog.RESPONSE_FAIL);
                    sendBundle.putInt("responseExpired", InternalFormDialog.RESPONSE_EXPIRED);
                    sendBundle.putInt("responseNotRegistered", InternalFormDialog.RESPONSE_NOTREGISTERED);
                    
                    parameters.putInt("action", 0);
                    parameters.putString("url", param[1]);
                    parameters.putInt("id", id);
                    
                    sendBundle.putBundle("parameters", parameters);
                    
                    if (!sendService(200, sendBundle)) {
                        ret = STATUS_FAIL;
                    } else {
                        // STATUS_OK here makes onPostExecute call fillCaptcha with empty content,
                        // which builds the form but returns false, leaving the progress dialog for
                        // parseResponse to dismiss.
                        ret = STATUS_OK;
                    }
                }
            }
            
            return ret;
        }
        
        @Override
        protected void onPostExecute(Integer ret) {
            if (ret == STATUS_OK) {
                boolean goodRet = false;
                
                if (action.equals(ACTION_CAPTCHA)) {
                    goodRet = fillCaptcha();
                }
                
                // The progress dialog is dismissed here only when fillCaptcha had an image to
                // show; otherwise the reply from the fetch request dismisses it.
                if (goodRet) {
                    dismissProgressDialog();
                }
            } else {
                dismissProgressDialog();
                showErrorDialog(null, R.string.internal_error, 0, null, null);
            }
        }
        
        /**
         * Builds the OK/Cancel buttons, inflates the captcha form and optional numeric keypad,
         * then shows the image; returns true only when content was non-empty.
         */
        private boolean fillCaptcha() {
            boolean ret = false;
            
            positiveButton.setCustomText(R.string.ok);
            positiveButton.setOnClickListener(captchaSubmitListener);
            positiveButton.setVisibility(View.VISIBLE);
            
            negativeButton.setCustomText(R.string.cancel);
            negativeButton.setOnClickListener(captchaCancelListener);
            negativeButton.setVisibility(View.VISIBLE);
            
            // Inflating into contentView attaches the form, so its views can be found through
            // findViewById on the activity as well.
            layoutInflater.inflate(R.layout.form_captcha, contentView);
            
            contentView.findViewById(R.id.captcha_form).setOnKeyListener(captchaKeyListener);
            
            // All four keypad layouts are hidden, then one is shown by orientation preference:
            // landscape defaults to 1, portrait to 2, and any value other than 1 to 3 selects
            // numeric4. For example, portrait with no stored preference gives 2 and shows
            // numeric2.
            if (preferences.getBoolean("prefNumericKeyboard", false)) {
                findViewById(R.id.numeric).setVisibility(View.VISIBLE);
                findViewById(R.id.numeric1).setVisibility(View.GONE);
                findViewById(R.id.numeric2).setVisibility(View.GONE);
                findViewById(R.id.numeric3).setVisibility(View.GONE);
                findViewById(R.id.numeric4).setVisibility(View.GONE);
                
                LinearLayout layout;
                int layoutType;
                if (isLandscape()) {
                    layoutType = preferences.getInt("prefLandscapeKeyboard", 1);
                } else {
                    layoutType = preferences.getInt("prefPortraitKeyboard", 2);
                }
                switch (layoutType) {
                    case 1:
                        layout = (LinearLayout) findViewById(R.id.numeric1);
                        break;
                    
                    case 2:
                        layout = (LinearLayout) findViewById(R.id.numeric2);
                        break;
                    
                    case 3:
                        layout = (LinearLayout) findViewById(R.id.numeric3);
                        break;
                    
                    default:
                        layout = (LinearLayout) findViewById(R.id.numeric4);
                        break;
                }
                
                layout.setVisibility(View.VISIBLE);
                
                // Each digit button of the chosen layout inserts its label at the cursor through
                // numericButtonListener.
                layout.findViewById(R.id.button0).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button1).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button2).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button3).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button4).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button5).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button6).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button7).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button8).setOnClickListener(numericButtonListener);
                layout.findViewById(R.id.button9).setOnClickListener(numericButtonListener);
            } else {
                findViewById(R.id.numeric).setVisibility(View.GONE);
            }
            
            // content here is the base64 image text left after JSON parsing.
            if (content != null && !content.equals("")) {
                if (captchaForm != null) {
                    ((EditText) contentView.findViewById(R.id.captcha_form)).setText(captchaForm);
                }
                
                try {
                    byte[] image = Base64.decode(content);
                    
                    // Data starting with the bytes 'G','I','F' and longer than three bytes goes to
                    // GIFView; anything else is decoded as a bitmap with BitmapFactory.
                    if (image.length > 3 &&
                        image[0] == 'G' &&
                        image[1] == 'I' &&
                        image[2] == 'F') {
                        ((GIFView) findViewById(R.id.captcha_gif)).setImage(image);
                        ((GIFView) findViewById(R.id.captcha_gif)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) findViewById(R.id.captcha_captcha)).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                        ((ImageView) findViewById(R.id.captcha_captcha)).setVisibility(View.VISIBLE);
                    }
                    
                    findViewById(R.id.captcha_layout).setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    Log.e("Fail to decode the image", e);
                }
                
                // ret becomes true even when decoding threw IOException, so the progress dialog is
                // dismissed with no image shown.
                ret = true;
            }
            
            return ret;
        }
    }
    
    /**
     * Callbacks that forward bundles to sendService and finish the activity when the form closes.
     */
    ButtonMap.ButtonMapListener buttonMapListener = new ButtonMap.ButtonMapListener() {
        @Override
        public void onSendService(Bundle bundle) {
            sendService(200, bundle);
        }
        
        @Override
        public void onFormClose() {
            finish();
        }
    };
    
    /**
     * Closes only when resetServed reports success; otherwise the dialog stays open.
     */
    OnClickListener captchaCancelListener = new OnClickListener() {
        public void onClick(View v) {
            Log db = new Log(context, id);
            if (db.resetServed()) {
                finish();
            }
        }
    };
    
    /**
     * Enter submits like the OK button; checking ACTION_DOWN keeps one key press from submitting
     * twice, and returning true consumes the event.
     */
    OnKeyListener captchaKeyListener = new OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret = false;
            
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
                captchaSubmitListener.onClick(null);
                
                ret = true;
            }
            
            return ret;
        }
    };
    
    /**
     * An empty answer only shows a toast; otherwise the answer is sent to the captchaUrl from the
     * latest parse, with the progress dialog shown until the reply.
     */
    OnClickListener captchaSubmitListener = new OnClickListener() {
        public void onClick(View v) {
            Editable form = ((EditText) contentView.findViewById(R.id.captcha_form)).getText();
            String captcha = form.toString();
            if (captcha.equals("")) {
                Toast.makeText(context, R.string.captcha_empty, Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog(R.string.loading);
                
                (new FormAction(id)).execute(new String[] { ACTION_SEND, captchaUrl, captcha });
            }
        }
    };
    
    OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Inserts the pressed button's text at the selection start and moves the cursor one place on:
     * text "12" with the cursor at 1 and button "5" gives "152" with the cursor at 2.
     */
    OnClickListener numericButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText editText = ((EditText) contentView.findViewById(R.id.captcha_form));
            int pos = editText.getSelectionStart();
            
            editText.setText(editText.getText().insert(pos, ((Button) v).getText()));
            editText.setSelection(pos + 1);
        }
    };
    
    /**
     * Every reply first dismisses the progress dialog, then is handled by its code.
     */
    OnParseResponse onParseResponse = new OnParseResponse() {
        @Override
        public void parseResponse(Bundle bundle) {
            dismissProgressDialog();
            
            switch (bundle.getInt("response")) {
            
                case InternalFormDialog.RESPONSE_EXPIRED:
                    showErrorDialog(null, R.string.captcha_expired, 0, null, null);
                    break;
                
                // The reply to a read report needs no action.
                case InternalFormDialog.RESPONSE_READ:
                    break;
                
                // Reads the entry stored under the returned id and parses it as FormAction does,
                // but only fills the answer and image views of the form fillCaptcha already
                // inflated; the served counter is reset here without sending a read report.
                case InternalFormDialog.RESPONSE_CAPTCHA:
                    int id = bundle.getInt("id");
                    Log db = new Log(context, id);
                    String content = db.getContent();
                    String captchaForm = null;
                    int served = db.getServed();
                    
                    if (content != null && !content.equals("")) {
                        captchaUrl = null;
                        
                        try {
                            JSONObject json = new JSONObject(content);
                            
                            if (json.has("captcha")) {
                                content = json.getString("captcha");
                            }
                            
                            if (json.has("url")) {
                                captchaUrl = json.getString("url");
                            }
                            
                            if (json.has("result")) {
                                captchaForm = json.getString("result");
                            }
                            
                            if (captchaUrl == null) {
                                content = null;
                            }
                        } catch (JSONException e) {
                            Log.e("Fail parsing content: " + content, e);
                        }
                    }
                    
                    if (content != null && !content.equals("")) {
                        if (captchaForm != null) {
                            ((EditText) contentView.findViewById(R.id.captcha_form)).setText(captchaForm);
                        }
                        
                        if (served > 0) {
                            db.resetServed();
                        }
                        
                        try {
                            byte[] image = Base64.decode(content);
                            
                            if (image.length > 3 &&
                                image[0] == 'G' &&
                                image[1] == 'I' &&
                                image[2] == 'F') {
                                ((GIFView) findViewById(R.id.captcha_gif)).setImage(image);
                                ((GIFView) findViewById(R.id.captcha_gif)).setVisibility(View.VISIBLE);
                            } else {
                                ((ImageView) findViewById(R.id.captcha_captcha)).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                                ((ImageView) findViewById(R.id.captcha_captcha)).setVisibility(View.VISIBLE);
                            }
                            
                            findViewById(R.id.captcha_layout).setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            Log.e("Fail to decode the image", e);
                        }
                    }
                    
                    break;
                
                // A successful submit closes the activity.
                case InternalFormDialog.RESPONSE_CLOSE:
                    finish();
                    break;
                
                // Any other code, including RESPONSE_FAIL and RESPONSE_NOTREGISTERED, is logged
                // and shown as an internal error with the contact_url string.
                default:
                    Log.e("InternalForm[parseResponse]: Invalid response: " + bundle.getInt("response"));
                    showErrorDialog(null, R.string.internal_error, R.string.contact_url, null, null);
                    break;
            }
        }
    };
}
