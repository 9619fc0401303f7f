/*
 * Shows a captcha, a message or a button form for one numbered entry of the local Log store,
 * picked by the intent's type and action extras. onCreate chooses a path and starts FormAction.
 * FormAction either reads the entry's cached JSON so onPostExecute can render it, or hands the
 * download service a request (a download, a captcha answer or a read receipt). Service replies
 * return through onParseResponse, installed only between onResume and onPause, which rereads the
 * entry and fills views already inflated. ServiceForm is the service-side task that calls the
 * server, writes the entry and maps the server's reply to one of the RESPONSE codes.
 */
package fr.obrinor.jdcaptcha;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnovik.common.FragmentActivity;
import com.dalnovik.ui.Button;
import com.dalnovik.ui.GIFView;
import com.dalnovik.ui.ImageView;
import com.dalnovik.ui.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The progress dialog shown before each request stays up until a fill method finds content or
 * onParseResponse receives a reply, since onParseResponse dismisses it for every code.
 */
public class InternalForm extends FragmentActivity {
  public static final String SERVICE_ID = "InternalForm";
  
  /**
   * Values of the nested "action" parameter that ServiceForm switches on: ACTION_DOWNLOAD fetches
   * a URL into the entry, ACTION_READ_MESSAGE reports a UID as read.
   */
  public static final int ACTION_DOWNLOAD      = 0;
  public static final int ACTION_READ_MESSAGE  = 1;
  
  /**
   * Intent extra keys read in onCreate; ID is also the key under which ServiceForm returns the
   * entry id to onParseResponse.
   */
  public static final String ID = "id";
  public static final String URL = "url";
  public static final String TAG = "tag";
  public static final String TYPE = "type";
  public static final String ACTION = "action";
  public static final String BUTTON = "button";
  
  public static final String UID = "uid";
  
  /**
   * Entry id from the ID extra, 0 when absent; the listeners use it to reach the same Log entry
   * and to start new FormAction tasks.
   */
  private int id = 0; 

  /**
   * Strings compared with the type and action extras and passed as the first FormAction parameter;
   * ACTION_SEND and ACTION_READ only ever appear as task parameters.
   */
  private static final String ACTION_CAPTCHA = "captcha";
  public static final String ACTION_COMMUNITY = "community";
  private static final String ACTION_FORM = "form";
  private static final String ACTION_MESSAGE = "message";
  public static final String ACTION_SKIP = "skip";
  public static final String ACTION_BUTTON = "button";
  
  private static final String ACTION_SEND = "send";
  private static final String ACTION_READ = "read";

  // Response
  private static final int RESPONSE_MESSAGE = 201;
  /**
   * These codes travel under the "response" key: each request names which of them means success,
   * failure, expiry or non-registration, and onParseResponse switches on the one that comes back.
   */
  private static final int RESPONSE_FAIL = 202;
  private static final int RESPONSE_INTERNAL = 203;
  private static final int RESPONSE_EXPIRED = 204;
  private static final int RESPONSE_CAPTCHA = 205;
  private static final int RESPONSE_FORM = 206;
  private static final int RESPONSE_CLOSE = 207;
  private static final int RESPONSE_NOTREGISTERED = 208;
  private static final int RESPONSE_READ = 209;
  
  /**
   * Captcha submission URL whose "%s" is replaced by the answer; written wherever captcha content
   * is parsed, read by captchaSubmitListener, and null when the content had no "url".
   */
  private String captchaUrl;
  
  Messenger messenger = null;
  
  /**
   * Captured in onCreate so the fill methods can inflate their layouts into contentView.
   */
  private LayoutInflater layoutInflater;
  
  /**
   * Container the fill methods inflate into; onParseResponse later looks up views inside what they
   * inflated.
   */
  private LinearLayout contentView;
  private Button positiveButton;
  private Button neutralButton;
  private Button negativeButton;
  
  @Override
  public void initUI() {
    positiveButton = (Button) findViewById(R.id.button0);
    neutralButton = (Button) findViewById(R.id.button1);
    negativeButton = (Button) findViewById(R.id.button2);
    
    // All three start hidden; each fill method shows only the ones it uses, and a form shows one
    // per content button, up to three.
    positiveButton.setVisibility(View.GONE);
    neutralButton.setVisibility(View.GONE);
    negativeButton.setVisibility(View.GONE);
    
    contentView = (LinearLayout) findViewById(R.id.content);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setServiceID(SERVICE_ID, true, false);

    layoutInflater = getLayoutInflater();
    setContentView(R.layout.internal_form);

    // Without extras there is nothing to show, so the else branch closes the activity.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Bundle.getInt yields 0 when the key is missing.
      id = bundle.getInt(InternalForm.ID);
      String url = bundle.getString(InternalForm.URL);
      String tag = bundle.getString(InternalForm.TAG);
      String type = bundle.getString(InternalForm.TYPE);
      String action = bundle.getString(InternalForm.ACTION);
      // clear the status bar
      if (tag != null) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, id);
      } else {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
      }
      
      // For captchas, the skip action discards the entry, the community action first tries the
      // entry's community URL, and any other action loads and shows the captcha.
      if (type != null && type.equals(ACTION_CAPTCHA)) {
        setTitle(Utilities.getString(context, R.string.captcha));
        
        // Skipping resets a positive served count and closes without contacting the service.
        if (action != null && action.equals(ACTION_SKIP)) {
          Log log = new Log(context, id);
          if (log.getServed() > 0) {
            log.resetServed();
          }
          
          finish();
        } else if (action != null && action.equals(ACTION_COMMUNITY)) {
          showProgressDialog(R.string.loading);
          new FormAction(id).execute(ACTION_COMMUNITY, url);
        } else {
          showProgressDialog(R.string.loading);
          new FormAction(id).execute(ACTION_CAPTCHA, url);
        }
      } else if (type != null && type.equals(ACTION_MESSAGE)) {
        setTitle(Utilities.getString(context, R.string.message));

        showProgressDialog(R.string.loading);
        new FormAction(id).execute(ACTION_MESSAGE, url);
      } else if (type != null && (type.equals(ACTION_COMMUNITY) || type.equals(ACTION_FORM))) {
        setTitle(Utilities.getString(context, R.string.app_name));
        
        // A button action runs one stored button picked by the BUTTON extra, after sending a read
        // receipt for a served entry that has a UID. Example: with two stored buttons, BUTTON 1
        // runs the second; BUTTON 2, a missing "buttons" array or unparseable content falls
        // through to loading the form instead.
        if (action != null && action.equals(ACTION_BUTTON)) {
          Log log = new Log(context, id);
          if (log.getServed() > 0) {
            // An empty UID leaves nothing to acknowledge, so only the served count is reset.
            if (!log.getUID().equals("")) {
              new FormAction(id).execute(ACTION_READ, log.getUID());
            }
            log.resetServed();
          }
          
          String content = log.getContent();
          JSONObject jsonResponse = null;
          try {
            jsonResponse = new JSONObject(content); 
            if (jsonResponse.has("buttons")) {
              ButtonMap[] buttonsList = getButtonsList(jsonResponse.getJSONArray("buttons"));
              int buttonID = bundle.getInt(InternalForm.BUTTON);
              if (buttonID < buttonsList.length && buttonID >= 0) {
                showProgressDialog(R.string.loading);
                // Returning here skips the form download below, so only the chosen button's action
                // runs, off the main thread: its request waits for the service bound in onResume.
                final ButtonMap button = buttonsList[buttonID];
                new Thread(new Runnable() { public void run() { button.execute(); } }).start();
                return;
              }
            }
          } catch (JSONException e) {
            Log.e("Fail parsing content: " + content, e);
          }
        }
        
        // Reached for every non-button action and for each button case that did not return early.
        showProgressDialog(R.string.loading);
        new FormAction(id).execute(ACTION_FORM, url);
      } else if (type != null && type.equals("restore")) {
        finish();
      }
    } else {
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The reply handler is set only while the activity is in the foreground; onResume installs it
    // again.
    setOnParseResponse(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setInstance(this);
    setOnParseResponse(onParseResponse);
  }
  
  /**
   * Builds one ButtonMap per array element, each given the codes RESPONSE_CLOSE, RESPONSE_FAIL and
   * RESPONSE_NOTREGISTERED and calling back through buttonMapListener. "url" and "action" are
   * optional, but "name" is required: an element without it throws JSONException, so the caller
   * gets no list at all.
   */
  private ButtonMap[] getButtonsList(JSONArray jsonButtons)
      throws JSONException {
    ButtonMap[] buttonsList = new ButtonMap[jsonButtons.length()];

    for (int i = 0; i < jsonButtons.length(); i++) {
      buttonsList[i] = new ButtonMap();
      buttonsList[i].setResponse(RESPONSE_CLOSE,
          RESPONSE_FAIL, RESPONSE_NOTREGISTERED);
      if (jsonButtons.getJSONObject(i).has("url")) {
        buttonsList[i].setUrl(jsonButtons.getJSONObject(i).getString("url"));
      }
      buttonsList[i].setName(jsonButtons.getJSONObject(i).getString("name"));
      if (jsonButtons.getJSONObject(i).has("action")) {
        buttonsList[i]
            .setAction(jsonButtons.getJSONObject(i).getString("action"));
      }
      buttonsList[i].setButtonMapListener(buttonMapListener);
    }

    return buttonsList;
  }
  
  /**
   * Lets a ButtonMap close this form or send its request through the activity's service
   * connection.
   */
  ButtonMap.ButtonMapListener buttonMapListener = new ButtonMap.ButtonMapListener() {
    @Override
    public void onFormClose() {
      finish();
    }

    @Override
    public void onSendService(Bundle bundle) {
      // The reply is stored in this form's own entry, as for the other ACTION_DOWNLOAD requests
      bundle.getBundle(DownloadService.PARAMETERS).putInt("id", id);
      sendService(200, bundle);
    }
  };
  
  /**
   * Runs one step off the main thread, chosen by params[0]: "send" posts a captcha answer, "read"
   * posts a read receipt, and captcha, community, form or message first try the entry's cached
   * content and otherwise request a download. STATUS_OK means either content is ready or the
   * request reached the service; onPostExecute then acts on the main thread.
   */
  private class FormAction extends AsyncTask<String, Void, Integer> {
    private static final int STATUS_OK = 1;
    private static final int STATUS_FAIL = 2;
    
    /**
     * Set in doInBackground and read by onPostExecute and the fill methods; action may be
     * rewritten from community to captcha.
     */
    private int id;
    private String content;
    private String captchaForm;
    private String action;
    private ButtonMap[] buttonsList;
    private boolean isHTML;
    private String messageUrl;
    
    public FormAction(int id) {
      this.id = id;
      content = null;
    }
    
    @Override
    protected Integer doInBackground(String... params) {
      action = params[0];
      // params[1] is the captcha URL and params[2] the typed answer, URL-encoded as UTF-8 and put
      // in place of every "%s". Example: the answer "ab 12" is inserted as "ab+12". A
      // RESPONSE_CLOSE reply finishes the activity.
      if (action.equals(ACTION_SEND)) {
        try {
          Bundle b = new Bundle();
          Bundle parameters = new Bundle();
          b.putInt("action", 108);
          b.putInt("caller", 0);
          b.putInt("responseOK", RESPONSE_CLOSE);
          b.putInt("responseFail", RESPONSE_FAIL);
          b.putInt("responseExpired", RESPONSE_EXPIRED);
          b.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
          parameters.putInt("action", ACTION_DOWNLOAD);
          parameters.putString("url",
              params[1].replace("%s", URLEncoder.encode(params[2], "UTF-8")));
          parameters.putInt("id", this.id);
          b.putBundle("parameters", parameters);
          if (sendService(200, b)) {
            return STATUS_OK;
          }
        } catch (UnsupportedEncodingException e) {
          Log.e("Unsupported encoding", e);
        }
        return STATUS_FAIL;
      } else if (action.equals(ACTION_READ)) {
        Bundle b = new Bundle();
        Bundle parameters = new Bundle();
        Log log = new Log(context, id);
        
        b.putInt("action", 108);
        b.putInt("caller", 0);
        b.putInt("responseOK", RESPONSE_READ);
        b.putInt("responseFail", RESPONSE_FAIL);
        b.putInt("responseExpired", RESPONSE_EXPIRED);
        b.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
        parameters.putInt("action", ACTION_READ_MESSAGE);
        parameters.putString(UID, log.getUID());
        b.putBundle("parameters", parameters);
        sendService(200, b);
        
        if (sendService(200, b)) {
          return STATUS_OK;
        }
        return STATUS_FAIL;
      } else {
        // The remaining actions work from the entry's cached content first.
        Log log = null;
        
        // If the cached JSON has a "community" URL, the service downloads it with RESPONSE_CLOSE
        // as success, so the form closes once it is stored. Because action stays "community",
        // onPostExecute renders nothing. A missing key, bad JSON or a failed send falls through to
        // the captcha path.
        if (action.equals(ACTION_COMMUNITY)) {
          log = new Log(context, id);
          content = log.getContent();
          int served = log.getServed();
          
          if (content != null && !content.equals("")) {
            try {
              JSONObject jsonResponse = new JSONObject(content);
              if (jsonResponse.has("community")) {
                Bundle b = new Bundle();
                Bundle parameters = new Bundle();
                b.putInt("action", 108);
                b.putInt("caller", 0);
                b.putInt("responseOK", RESPONSE_CLOSE);
                b.putInt("responseFail", RESPONSE_FAIL);
                b.putInt("responseExpired", RESPONSE_EXPIRED);
                b.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
                parameters.putInt("action", ACTION_DOWNLOAD);
                parameters.putString("url", jsonResponse.getString("community"));
                parameters.putInt("id", this.id);
                b.putBundle("parameters", parameters);
                if (sendService(200, b)) {
                  if (served > 0) {
                    log.resetServed();
                  }
                  return STATUS_OK;
                }
              }
            } catch (JSONException e) {
              Log.e("Fail parsing content: " + content, e);
            }
          }
          
          action = ACTION_CAPTCHA;
        }
        
        if (log == null) {
          log = new Log(context, id);
        }
        content = log.getContent();
        int served = log.getServed();
        // Empty or missing content skips parsing and goes straight to the download request below.
        if (content != null && !content.equals("")) {
          if (action.equals(ACTION_CAPTCHA)) {
            captchaUrl = null;
            try {
              JSONObject jsonResponse = new JSONObject(content);
              if (jsonResponse.has("captcha")) {
                // The "captcha" value is the Base64 image that fillCaptcha decodes; "result"
                // pre-fills the answer field.
                content = jsonResponse.getString("captcha");
              }
              if (jsonResponse.has("url")) {
                captchaUrl = jsonResponse.getString("url");
              }
              if (jsonResponse.has("result")) {
                captchaForm = jsonResponse.getString("result");
              }
              
              // A captcha without a submission URL counts as missing, so it is downloaded again
              // instead of shown.
              if (captchaUrl == null) {
                content = null;
              }
            } catch (JSONException e) {
              Log.e("Fail parsing content: " + content, e);
            }
          } else if (action.equals(ACTION_FORM)) {
            // "message_html" wins over "message" and marks the text as HTML; with neither key,
            // content stays the raw JSON text and is shown as it is.
            isHTML = false;
            buttonsList = null;
            try {
              JSONObject jsonResponse = new JSONObject(content);
              if (jsonResponse.has("message_html")) {
                content = jsonResponse.getString("message_html");
                isHTML = true;
              } else if (jsonResponse.has("message")) {
                content = jsonResponse.getString("message");
              }
              if (jsonResponse.has("buttons")) {
                buttonsList = getButtonsList(jsonResponse.getJSONArray("buttons"));  
              }
            } catch (JSONException e) {
              Log.e("Fail parsing content: " + content, e);
            }
          } else if (action.equals(ACTION_MESSAGE)) {
            isHTML = false;
            messageUrl = null;
            try {
              if (content != null && !content.equals("")) {
                JSONObject jsonResponse = new JSONObject(content);
                if (jsonResponse.has("message_html")) {
                  content = jsonResponse.getString("message_html");
                  isHTML = true;
                } else if (jsonResponse.has("message")) {
                  content = jsonResponse.getString("message");
                }
                if (jsonResponse.has("url")) {
                  messageUrl = jsonResponse.getString("url");
                }
              }
            } catch (JSONException e) {
              Log.e("Fail parsing content: " + content, e);
            }
          }
        }
        // When content was found, a positive served count first triggers a read receipt (if a UID
        // is stored) and is then reset; the task ends so onPostExecute shows the cached content.
        if (content != null && !content.equals("")) {
          if (served > 0) {
            if (!log.getUID().equals("")) {
              Bundle b = new Bundle();
              Bundle parameters = new Bundle();
              
              b.putInt("action", 108);
              b.putInt("caller", 0);
              b.putInt("responseOK", RESPONSE_READ);
              b.putInt("responseFail", RESPONSE_FAIL);
              b.putInt("responseExpired", RESPONSE_EXPIRED);
              b.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
              parameters.putInt("action", ACTION_READ_MESSAGE);
              parameters.putString(UID, log.getUID());
              b.putBundle("parameters", parameters);
              sendService(200, b);
            }
            log.resetServed();
          }
          return STATUS_OK;
        }
        
        // Nothing usable is cached, so the service is asked to download params[1] into this entry.
        // The success code picks the onParseResponse branch that renders it, and after a community
        // fallback that code is RESPONSE_CAPTCHA.
        Bundle b = new Bundle();
        Bundle parameters = new Bundle();
        b.putInt("action", 108);
        b.putInt("caller", 0);
        if (action.equals(ACTION_CAPTCHA)) {
          b.putInt("responseOK", RESPONSE_CAPTCHA);
        } else if (action.equals(ACTION_FORM)) {
          b.putInt("responseOK", RESPONSE_FORM);
        } else if (action.equals(ACTION_MESSAGE)) {
          b.putInt("responseOK", RESPONSE_MESSAGE);
        }
        b.putInt("responseFail", RESPONSE_FAIL);
        b.putInt("responseExpired", RESPONSE_EXPIRED);
        b.putInt("responseNotRegistered", RESPONSE_NOTREGISTERED);
        parameters.putInt("action", ACTION_DOWNLOAD);
        parameters.putString("url", params[1]);
        parameters.putInt("id", this.id);
        b.putBundle("parameters", parameters);
        if (sendService(200, b)) {
          return STATUS_OK;
        }
        return STATUS_FAIL;
      }
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      // Each fill method returns true only when it showed content; false keeps the dialog up for
      // the pending download, whose reply dismisses it. Send, read and community steps match no
      // branch and also wait for their reply.
      if (result == STATUS_OK) {
        boolean dismissProgressDialog = false;
        if (action.equals(ACTION_CAPTCHA)) {
          dismissProgressDialog = fillCaptcha();
        } else if (action.equals(ACTION_FORM)) {
          dismissProgressDialog = fillForm();
        } else if (action.equals(ACTION_MESSAGE)) {
          dismissProgressDialog = fillMessage();
        }
        if (dismissProgressDialog) {
          dismissProgressDialog();
        }
      } else {
        // STATUS_FAIL means the request could not be handed to the service or the answer could not
        // be encoded.
        dismissProgressDialog();
        showErrorDialog(null, R.string.internal_error, 0, null, null);
      }
    }
    
    /**
     * Builds the captcha screen with OK and Cancel even when content is empty, so the
     * RESPONSE_CAPTCHA handler can later fill these same views.
     */
    private boolean fillCaptcha() {
      positiveButton.setCustomText(R.string.ok);
      positiveButton.setOnClickListener(captchaSubmitListener);
      positiveButton.setVisibility(View.VISIBLE);
      
      negativeButton.setCustomText(R.string.cancel);
      negativeButton.setOnClickListener(captchaCancelListener);
      negativeButton.setVisibility(View.VISIBLE);
      layoutInflater.inflate(R.layout.form_captcha, contentView);
      contentView.findViewById(R.id.captcha_form).setOnKeyListener(captchaKeyListener);
      
      // Optional on-screen digit pad: all four layouts are hidden, then one is picked by the
      // orientation's preference, 1 by default in landscape and 2 in portrait; any value other
      // than 1, 2 or 3 selects numeric4.
      if (preferences.getBoolean("prefNumericKeyboard", false)) {
        findViewById(R.id.numeric).setVisibility(View.VISIBLE);
        findViewById(R.id.numeric1).setVisibility(View.GONE);
        findViewById(R.id.numeric2).setVisibility(View.GONE);
        findViewById(R.id.numeric3).setVisibility(View.GONE);
        findViewById(R.id.numeric4).setVisibility(View.GONE);
        
        int keyboard = (isLandscape() ?
            preferences.getInt("prefLandscapeKeyboard", 1) :
            preferences.getInt("prefPortraitKeyboard", 2));
        LinearLayout numericLayout;
        switch (keyboard) {
        case 1:
          numericLayout = (LinearLayout) findViewById(R.id.numeric1);
          break;
        case 2:
          numericLayout = (LinearLayout) findViewById(R.id.numeric2);
          break;
        case 3:
          numericLayout = (LinearLayout) findViewById(R.id.numeric3);
          break;
        default:
          numericLayout = (LinearLayout) findViewById(R.id.numeric4);
          break;
        }
        // Only the chosen layout's ten digit buttons get the listener.
        numericLayout.setVisibility(View.VISIBLE);
        numericLayout.findViewById(R.id.button0).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button1).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button2).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button3).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button4).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button5).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button6).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button7).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button8).setOnClickListener(numericButtonListener);
        numericLayout.findViewById(R.id.button9).setOnClickListener(numericButtonListener);
      } else {
        findViewById(R.id.numeric).setVisibility(View.GONE);
      }
      
      if (content != null && !content.equals("")) {
        if (captchaForm != null) {
          ((EditText) contentView.findViewById(R.id.captcha_form)).setText(captchaForm);
        }
        
        try {
          byte[] image = Base64.decode(content);
          // Images of more than three bytes that start with the GIF signature go to the GIFView;
          // everything else is decoded as a bitmap.
          if (image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
            ((GIFView) findViewById(R.id.captcha_gif)).setImage(image);
            ((GIFView) findViewById(R.id.captcha_gif)).setVisibility(View.VISIBLE);
          } else {
            ((ImageView) findViewById(R.id.captcha_captcha)).setImageBitmap(
              BitmapFactory.decodeByteArray(image, 0, image.length)
            );
            ((ImageView) findViewById(R.id.captcha_captcha)).setVisibility(View.VISIBLE);
          }
          findViewById(R.id.captcha_layout).setVisibility(View.VISIBLE);
        } catch (IOException e) {
          // A decode failure is only logged; the method still returns true, so the dialog closes
          // with no image shown.
          Log.e("Fail to decode the image", e);
        }
        
        return true;
      }
      return false;
    }
    
    /**
     * Hides all three buttons, shows the message, and maps the first three content buttons to
     * positive, neutral and negative in that order; further buttons get no view.
     */
    private boolean fillForm() {
      positiveButton.setVisibility(View.GONE);
      negativeButton.setVisibility(View.GONE);
      neutralButton.setVisibility(View.GONE);
      
      layoutInflater.inflate(R.layout.form_message, contentView);
      if (content != null && !content.equals("")) {
        if (isHTML) {
          ((TextView) findViewById(R.id.message)).setType(1);
        } else {
          ((TextView) findViewById(R.id.message)).setType(0);
        }
        ((TextView) findViewById(R.id.message)).setCustomText(content);
        
        // Buttons are bound only when there is content, so an empty form waits for RESPONSE_FORM
        // to bind them.
        if (buttonsList != null) {
          if (buttonsList.length > 0) {
            positiveButton.setTag(buttonsList[0]);
            positiveButton.setText(buttonsList[0].getName());
            positiveButton.setOnClickListener(buttonClickListener);
            positiveButton.setVisibility(View.VISIBLE);
          }
          if (buttonsList.length > 1) {
            neutralButton.setTag(buttonsList[1]);
            neutralButton.setText(buttonsList[1].getName());
            neutralButton.setOnClickListener(buttonClickListener);
            neutralButton.setVisibility(View.VISIBLE);
          }
          if (buttonsList.length > 2) {
            negativeButton.setTag(buttonsList[2]);
            negativeButton.setText(buttonsList[2].getName());
            negativeButton.setOnClickListener(buttonClickListener);
            negativeButton.setVisibility(View.VISIBLE);
          }
        }
        return true;
      }
      return false;
    }
    
    /**
     * Shows the message with a Close button; setLink receives the content's "url" value, null when
     * absent.
     */
    private boolean fillMessage() {
      positiveButton.setCustomText(R.string.close);
      positiveButton.setOnClickListener(closeClickListener);
      positiveButton.setVisibility(View.VISIBLE);
      
      layoutInflater.inflate(R.layout.form_message, contentView);
      findViewById(R.id.message).setVisibility(View.VISIBLE);
      if (content != null && !content.equals("")) {
        if (isHTML) {
          ((TextView) findViewById(R.id.message)).setType(1);
        } else {
          ((TextView) findViewById(R.id.message)).setType(0);
        }
        ((TextView) findViewById(R.id.message)).setCustomText(content);
        ((TextView) findViewById(R.id.message)).setLink(messageUrl);
        return true;
      }
      return false;
    }
  }
  
  /**
   * Each form button carries its ButtonMap as the view tag; executing it sends that button's
   * request, and the reply dismisses the dialog.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showProgressDialog(R.string.loading);
      ButtonMap button = (ButtonMap)v.getTag();
      button.execute();
    }
  };
  
  /**
   * Closes only when resetting the served count succeeds; otherwise the captcha stays open.
   */
  View.OnClickListener captchaCancelListener = new View.OnClickListener() {
    public void onClick(View v) {
      Log log = new Log(context, id);
      if (log.resetServed()) {
        finish();
      }
    }
  };
  
  /**
   * Enter on key-down submits and is consumed; other keys and Enter's key-up pass through to the
   * field.
   */
  View.OnKeyListener captchaKeyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean done = false;
      if ((event.getAction()==KeyEvent.ACTION_DOWN) &&(keyCode==KeyEvent.KEYCODE_ENTER)) {
        captchaSubmitListener.onClick(null);
        done = true;
      }
      return done;
    }
  };
  /**
   * An empty answer only shows a toast; otherwise captchaUrl and the answer go to a "send" task.
   */
  View.OnClickListener captchaSubmitListener = new View.OnClickListener() {
    public void onClick(View v) {
      String captchaContent = ((EditText) contentView.findViewById(R.id.captcha_form))
          .getText().toString();
      if (captchaContent.equals("")) {
        Toast.makeText(context, R.string.captcha_empty, Toast.LENGTH_SHORT).show();
      } else {
        showProgressDialog(R.string.loading);
        new FormAction(id).execute(ACTION_SEND, captchaUrl, captchaContent);
      }
    }
  };
  
  View.OnClickListener closeClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      finish();
    }
  };
  
  /**
   * Inserts the pressed button's label at the cursor and moves the cursor one place on. Example:
   * text "42" with the cursor at 1 and key 7 gives "472" with the cursor at 2. The +1 matches
   * one-character labels.
   */
  View.OnClickListener numericButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      EditText editText = (EditText) contentView.findViewById(R.id.captcha_form);
      int position = editText.getSelectionStart();
      editText.setText(editText.getText().insert(position, ((Button) v).getText()));
      editText.setSelection(position + 1);
    }
  };
  
  /**
   * Handles service replies by their "response" code. Codes without a case, such as RESPONSE_FAIL,
   * RESPONSE_INTERNAL and RESPONSE_NOTREGISTERED, reach default and show the internal error
   * dialog.
   */
  FragmentActivity.OnParseResponse onParseResponse = new FragmentActivity.OnParseResponse() {
    public void parseResponse(Bundle bundle) {
      dismissProgressDialog();
      int response = bundle.getInt("response");
      switch (response) {
      case RESPONSE_EXPIRED:
        showErrorDialog(null, R.string.captcha_expired, 0, null, null);
        break;
      // Rereads the entry named by the reply's id and parses it as FormAction does; it fills views
      // fillForm inflated and inflates none itself.
      case RESPONSE_FORM: {
          int id = bundle.getInt(InternalForm.ID);
          Log log = new Log(context, id);
          String content = log.getContent();
          int served = log.getServed();
          boolean isHTML = false;
          ButtonMap[] buttonsList = null;
          try {
            JSONObject jsonResponse = new JSONObject(content);
            if (jsonResponse.has("message_html")) {
              content = jsonResponse.getString("message_html");
              isHTML = true;
            } else if (jsonResponse.has("message")) {
              content = jsonResponse.getString("message");
            }
            if (jsonResponse.has("buttons")) {
              buttonsList = getButtonsList(jsonResponse.getJSONArray("buttons"));  
            }
          } catch (JSONException e) {
            Log.e("Fail parsing content: " + content, e);
          }
          // The served count is reset only when something is shown; otherwise the dialog is simply
          // gone and the view stays empty.
          if (content != null && !content.equals("")) {
            if (served > 0) {
              log.resetServed();
            }
            
            if (isHTML) {
              ((TextView) findViewById(R.id.message)).setType(1);
            } else {
              ((TextView) findViewById(R.id.message)).setType(0);
            }
            ((TextView) findViewById(R.id.message)).setCustomText(content);
            if (buttonsList != null) {
              if (buttonsList.length > 0) {
                positiveButton.setTag(buttonsList[0]);
                positiveButton.setText(buttonsList[0].getName());
                positiveButton.setOnClickListener(buttonClickListener);
                positiveButton.setVisibility(View.VISIBLE);
              }
              if (buttonsList.length > 1) {
                neutralButton.setTag(buttonsList[1]);
                neutralButton.setText(buttonsList[1].getName());
                neutralButton.setOnClickListener(buttonClickListener);
                neutralButton.setVisibility(View.VISIBLE);
              }
              if (buttonsList.length > 2) {
                negativeButton.setTag(buttonsList[2]);
                negativeButton.setText(buttonsList[2].getName());
                negativeButton.setOnClickListener(buttonClickListener);
                negativeButton.setVisibility(View.VISIBLE);
              }
            }
          }
        }
        break;
      case RESPONSE_CLOSE:
        finish();
        break;
      // Same rereading as for forms, plus the "url" link; it relies on the message view
      // fillMessage already inflated.
      case RESPONSE_MESSAGE: {
          int id = bundle.getInt(InternalForm.ID);
          Log log = new Log(context, id);
          String content = log.getContent();
          int served = log.getServed();
          String messageUrl = null;
          boolean isHTML = false;
          try {
            JSONObject jsonResponse = new JSONObject(content);
            if (jsonResponse.has("message_html")) {
              content = jsonResponse.getString("message_html");
              isHTML = true;
            } else if (jsonResponse.has("message")) {
              content = jsonResponse.getString("message");
            }
            if (jsonResponse.has("url")) {
              messageUrl = jsonResponse.getString("url");
            }
          } catch (JSONException e) {
            Log.e("Fail parsing content: " + content, e);
          }
          if (content != null && !content.equals("")) {
            if (served > 0) {
              log.resetServed();
            }
            
            if (isHTML) {
              ((TextView) findViewById(R.id.message)).setType(1);
            } else {
              ((TextView) findViewById(R.id.message)).setType(0);
            }
            ((TextView) findViewById(R.id.message)).setCustomText(content);
            ((TextView) findViewById(R.id.message)).setLink(messageUrl);
          }
        }
        break;
      // Also updates the captchaUrl field so a later submit uses the downloaded URL; a captcha
      // without "url" leaves content null and nothing is shown.
      case RESPONSE_CAPTCHA: {
          int id = bundle.getInt(InternalForm.ID);
          Log log = new Log(context, id);
          String content = log.getContent();
          int served = log.getServed();
          String captchaForm = null;
          if (content != null && !content.equals("")) {
            captchaUrl = null;
  
            try {
              JSONObject jsonResponse = new JSONObject(content);
              if (jsonResponse.has("captcha")) {
                content = jsonResponse.getString("captcha");
              }
              if (jsonResponse.has("url")) {
                captchaUrl = jsonResponse.getString("url");
              }
              if (jsonResponse.has("result")) {
                captchaForm = jsonResponse.getString("result");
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
            
            // As with forms, the served count is reset only once the captcha is about to be shown.
            if (served > 0) {
              log.resetServed();
            }
            
            try {
              byte[] image = Base64.decode(content);
              if (image.length > 3 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
                ((GIFView) findViewById(R.id.captcha_gif)).setImage(image);
                ((GIFView) findViewById(R.id.captcha_gif)).setVisibility(View.VISIBLE);
              } else {
                ((ImageView) findViewById(R.id.captcha_captcha)).setImageBitmap(
                  BitmapFactory.decodeByteArray(image, 0, image.length)
                );
                ((ImageView) findViewById(R.id.captcha_captcha)).setVisibility(View.VISIBLE);
              }
              findViewById(R.id.captcha_layout).setVisibility(View.VISIBLE);
            } catch (IOException e) {
              Log.e("Fail to decode the image", e);
            }
          }
        }
        break;
      // Read receipts need no change on screen.
      case RESPONSE_READ: {
        break;
      }
      default:
        Log.e("InternalForm[parseResponse]: Invalid response: " + response);
        showErrorDialog(null, R.string.internal_error, R.string.contact_url, null, null);
        break;
      }
    }
  };
  
  
  /**
   * Service-side task for the requests built above. When the base task yields 101 it calls the
   * server: ACTION_DOWNLOAD fetches the URL through "getUrl" and stores the reply's "content"
   * object in the entry, ACTION_READ_MESSAGE sends the UID to "read". The reply's "response"
   * string picks which code from the request bundle is reported, and parseParameters passes it
   * back with caller and id.
   */
  public static class ServiceForm extends DownloadService.ServiceTask {
    private int caller;
    private int actionResponse;
    private int id;
    
    @Override
    protected Integer doInBackground(Bundle... bundle) {
      Integer response = super.doInBackground(bundle);
      // Any base result other than 101 ends the task with 102 and no server call.
      if (response == 101) {
        int status = 102;
        // The failure code is the default, kept when there is no connection or the reply has no
        // recognised "response".
        actionResponse = bundle[0].getInt("responseFail");
        caller = bundle[0].getInt("caller");
  
        Bundle parameters = bundle[0].getBundle("parameters");
        
        // Without a connection the task returns 102 with the failure code.
        boolean connected = checkServer(false);
        JSONObject jsonResponse = null;
        if (connected) {
          switch(parameters.getInt("action")) {
          case ACTION_DOWNLOAD:
            // Only download requests set id, which parseParameters returns as the reply's id.
            id = parameters.getInt("id");
            jsonResponse = serverGetJSON("getUrl", parameters.getString("url"));
            break;
          case ACTION_READ_MESSAGE:
            jsonResponse = serverGetJSON("read", parameters.getString("uid"));
            break;
          }
          
          // Any status from checkStatus other than 103 is returned at once, before the reply is
          // read.
          status = checkStatus(jsonResponse);
          if (status != 103) {
            return status;
          }

          try {
            if (jsonResponse.has("response")
                && jsonResponse.getString("response").equals("OK")) {
              Log log = new Log(getContext(), id);
              // A "delete" value of "true" removes the entry instead of storing content, and
              // success is reported only if the deletion succeeds.
              if (jsonResponse.has("delete")
                  && jsonResponse.getString("delete").equals("true")) {
                if (log.delete()) {
                  actionResponse = bundle[0].getInt("responseOK");
                }
              } else {
                switch(parameters.getInt("action")) {
                case ACTION_DOWNLOAD:
                  // The expiry is stored before the content; success is reported only when the
                  // content update succeeds.
                  if (jsonResponse.has("expire")) {
                    log.setExpire(jsonResponse.getInt("expire"));
                  }
                  if (log.updateContent(jsonResponse.getJSONObject("content").toString())) {
                    actionResponse = bundle[0].getInt("responseOK");
                  }
                  break;
                case ACTION_READ_MESSAGE:
                  actionResponse = bundle[0].getInt("responseOK");
                  break;
                }
              }
            } else if (jsonResponse.has("response")
                && jsonResponse.getString("response").equals("EXPIRED")) {
              // onParseResponse shows the expiry code as the captcha-expired dialog.
              actionResponse = bundle[0].getInt("responseExpired");
            } else if (jsonResponse.has("response")
                && jsonResponse.getString("response").equals("FAIL")) {
              actionResponse = bundle[0].getInt("responseFail");
            }
          } catch (JSONException e) {
            Log.e("Fail to parse the JSON response", e);
          }
        }
        // Here status is 103, returned together with whichever code the reply selected.
        return status;
      }

      return 102;
    }
    
    /**
     * Adds the chosen code under "response", plus caller and id, the keys onParseResponse reads; a
     * null base result is returned unchanged.
     */
    @Override
    protected Bundle parseParameters() {
      Bundle result = super.parseParameters();
      if (result != null) {
        result.putInt("response", actionResponse);
        result.putInt("caller", caller);
        result.putInt("id", id);
      }
        
      return result;
    }
  }
}
