/*
 * Drives the dialer screen: keypad presses fill the number field, and state updates from the
 * calling layer become the status text and light, a sliding error banner, the balance and the
 * contact line. onStateChanged wraps each state in a Message and posts it to stateHandler 100 ms
 * later, so view updates run on that handler's looper thread rather than the caller's. onResume
 * repaints the same views from the static DialerManager fields after onPause has blanked them. Two
 * self-reposting runnables animate the status dots and rotate footer lines, and each must be
 * removed before it is restarted. The call key either runs a matching hash code, dials when
 * registered, or refills the last saved contact and number.
 */
package com.zalmerel.dialer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.CancelDialogClickListener;
import com.zalmerel.dialer.ClearDataClickListener;
import com.zalmerel.dialer.DisableLoopBackClickListener;
import com.zalmerel.dialer.EnableLoopBackClickListener;
import com.zalmerel.dialer.NoOpClickListener;
import com.zalmerel.dialer.ResolveDomainClickListener;
import com.zalmerel.dialer.PhoneStateReceiver;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.StateListener;
import com.zalmerel.dialer.VoiceRecorder;
import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.util.NetworkUtils;
import com.zalmerel.dialer.util.UssdCodes;
import com.zalmerel.dialer.view.Dialpad;
import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;

/**
 * Serves as both the state listener and the keypad listener. The hash code branches cast
 * getActivity() to Main, so the host activity has to be a Main for them to work.
 */
public class DialerFragment extends Fragment implements
        StateListener,
        Dialpad.OnDialpadKeyListener {

    private TextView nameText;
    private TextView footerText;
    private TextView errorText;
    private TextView contactText;
    private TextView balanceText;
    private TextView stateText;
    private ImageView stateLight;
    /**
     * Holds the number being dialled; keypad keys reach it through dispatchKey, and the touch
     * listener set in onActivityCreated keeps the soft keyboard from opening over it.
     */
    EditText numberInput;
    private FrameLayout errorLayout;

    /**
     * Loaded once in onActivityCreated and kept across view rebuilds because the instance is
     * retained; slideInAnim plays when the error banner appears and fadeOutAnim before it is
     * hidden.
     */
    private Animation slideInAnim;
    private Animation fadeOutAnim;

    /**
     * Built in onActivityCreated or onResume and released in onPause; it stays null if the
     * constructor throws, and onClick then plays no key tone.
     */
    private ToneGenerator toneGenerator;

    /**
     * Delay in milliseconds between frames of the status dots animation.
     */
    private final int dotInterval = 700;
    /**
     * startDotsAnimation resets this to 1 and dotsRunner increments before drawing, so with
     * maxDots 5 the frames show two, three, four, five, then one dot, and repeat.
     */
    private int dotCount = 1;
    private int maxDots = 5;
    /**
     * Text drawn in front of the dots, set by startDotsAnimation.
     */
    private String statusPrefix = "";

    /**
     * Footer lines split from the stored footer preference on '|', set by showFooter just before
     * footerRotator is posted. An empty preference gives an array holding one empty string, so the
     * rotator shows a blank line rather than failing.
     */
    String[] footers;
    int footerIndex = 0;
    final Handler footerHandler = new Handler();
    /**
     * Shows the current footer line and reposts itself every 10 seconds. Wrapping the index at the
     * top of run means three lines show in the order 0, 1, 2, 0, and it also resets the index when
     * showFooter swaps in a shorter array.
     */
    final Runnable footerRotator = new Runnable() {
        public final void run() {
            if (footerIndex >= footers.length) {
                footerIndex = 0;
            }
            footerText.setText(footers[footerIndex]);
            // Selecting the view is what lets a TextView with marquee ellipsizing scroll a line
            // that is too long to fit.
            footerText.setSelected(true);
            footerIndex++;
            footerHandler.postDelayed(this, 10 * 1000);
        }
    };

    /**
     * Receives the messages built by onStateChanged, with what holding the state's status code and
     * obj its text, plus the empty message with what -1 sent from onActivityCreated.
     */
    @SuppressLint("HandlerLeak")
    public final Handler stateHandler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            String stateMessage = (String) msg.obj;

            // Any non-empty text goes to the error banner, except for balance and contact updates,
            // whose text carries data rather than a message for the user.
            if (stateMessage != null &&
                    !stateMessage.equals("") &&
                        what != CkslibraryEnum.JBalanceReceived.getStatus() &&
                            what != CkslibraryEnum.JContact.getStatus()) {
                errorText.setText(stateMessage);
                showErrorLayout();

                // Registered, auth-trying and reconnecting messages take the banner down again
                // after 5, 4 and 2 seconds; other messages stay until a later state or call hides
                // it. These timers are posted on stateHandler, so onDestroyView's
                // removeCallbacksAndMessages cancels them.
                if (what == CkslibraryEnum.ERegistered.getStatus() &&
                        stateMessage != null && !stateMessage.isEmpty()) {
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            hideErrorLayout();
                        }
                    }, 5 * 1000);
                }
                if (what == CkslibraryEnum.EAuthTrying.getStatus() &&
                        stateMessage != null && !stateMessage.isEmpty()) {
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            hideErrorLayout();
                        }
                    }, 4 * 1000);
                }
                if (what == CkslibraryEnum.EReconnecting.getStatus() &&
                        stateMessage != null && !stateMessage.isEmpty()) {
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            hideErrorLayout();
                        }
                    }, 2 * 1000);
                }
            }

            // findById turns the numeric code back into the enum constant that the cases below
            // switch on.
            switch (CkslibraryEnum.findById(what)) {
                // Unlike EAuthenticating, EAuthTrying also wipes the name, footer, balance,
                // contact and number through clearDisplay.
                case EAuthTrying: {
                    stateText.setTextColor(Color.WHITE);
                    startDotsAnimation("Authenticating");
                    stateLight.setImageResource(R.drawable.offline);
                    clearDisplay();
                }
                break;
                case EAuthenticating: {
                    stateText.setTextColor(Color.WHITE);
                    startDotsAnimation("Authenticating");
                    stateLight.setImageResource(R.drawable.offline);
                }
                break;
                // Each state that shows fixed text removes dotsRunner first; left running, its
                // next frame would overwrite the text with the old prefix and dots.
                case EAuthenticationError: {
                    dotsHandler.removeCallbacks(dotsRunner);
                    stateText.setTextColor(Color.RED);
                    stateText.setText("Unregistered");
                    stateLight.setImageResource(R.drawable.offline);
                }
                break;
                // Registering hides any banner at once and reloads the name and footer lines from
                // preferences.
                case ERegistering: {
                    stateText.setTextColor(Color.WHITE);
                    startDotsAnimation("Registering");
                    stateLight.setImageResource(R.drawable.waiting);
                    hideErrorLayout();
                    showFooter();
                }
                break;
                case ERegistered: {
                    dotsHandler.removeCallbacks(dotsRunner);
                    stateText.setTextColor(Color.WHITE);
                    stateText.setText("Registered");
                    stateLight.setImageResource(R.drawable.online);
                    showFooter();
                }
                break;
                case EUnregistered:
                case EConnectionError: {
                    dotsHandler.removeCallbacks(dotsRunner);
                    stateText.setTextColor(Color.RED);
                    stateText.setText("Unregistered");
                    stateLight.setImageResource(R.drawable.offline);
                }
                break;
                // Reconnecting blanks the status text but does not remove dotsRunner, so an
                // animation that is already running redraws the text on its next frame.
                case EReconnecting: {
                    stateText.setTextColor(Color.BLACK);
                    stateText.setText("");
                }
                break;
                // For balance updates the message text is the balance value itself.
                case JBalanceReceived: {
                    balanceText.setText("Balance: " + stateMessage);
                }
                break;
                case EAccessPoint:
                    break;
                // Contact messages carry "name|number", and the regex [|] splits on a literal
                // pipe. "Ann|12345" shows Ann, puts 12345 in the field and saves both; "|12345"
                // leaves the name blank; text with no pipe gives one part, so both fields are only
                // cleared.
                case JContact: {
                    if (stateMessage != null) {
                        final String[] message = stateMessage.split("[|]");

                        contactText.setText("");
                        numberInput.getText().clear();

                        if (message.length >= 2) {
                            if (!message[0].equals("")) {
                                contactText.setText(message[0]);
                            }
                            if (!message[1].equals("")) {
                                numberInput.setText(message[1]);
                                // Saving happens only when a number came with the message, so a
                                // later empty-field call press can refill it.
                                saveDialerContact(contactText.getText().toString(), numberInput.getText().toString());
                            }
                        }
                    }
                }
                break;
                default:
                    // Codes without their own case attach this fragment as the dialer's state
                    // listener again. With no network, a connection error is fed back through
                    // onStateChanged and comes back here about 100 ms later as EConnectionError.
                    PhoneStateReceiver.getDialer().stateListener = DialerFragment.this;
                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        onStateChanged(CkslibraryEnum.EConnectionError, "No Internet Connection");
                    }
                    break;
            }
        }
    };

    /**
     * Handler and runnable for the status dots; the runnable reposts itself every dotInterval
     * milliseconds until a state change or onDestroyView removes it.
     */
    final Handler dotsHandler = new Handler();
    final Runnable dotsRunner = new Runnable() {
        public final void run() {
            if (dotCount == maxDots) {
                dotCount = 1;
            } else {
                dotCount++;
            }

            StringBuilder dots = new StringBuilder();
            dots.append(statusPrefix);
            for (int i = 0; i < dotCount; ++i) {
                dots.append(".");
            }
            try {
                stateText.setText(dots.toString());
            } catch (Exception exception) {
                // fail silently
            }
            // Reposting from inside run keeps a single chain alive; startDotsAnimation removes it
            // before posting, so two chains never alternate frames.
            dotsHandler.postDelayed(this, dotInterval);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DialerFragment() {
    }

    /**
     * Does nothing once the fragment is detached. The pending rotator is removed before it is
     * posted again, so repeated calls keep one rotation going instead of stacking several. A
     * footer preference of "A|B" shows A after one second, then B ten seconds later, then A again.
     */
    private void showFooter() {
        if (getActivity() != null) {
            final String name = Preferences.getString(CksTabService.getAppContext(),
                    PrefKeys.dialerNameKey, "");
            footers = Preferences.getString(
                    CksTabService.getAppContext(),
                        PrefKeys.dialerFooterKey,
                            "").split("\\|");
            footerHandler.removeCallbacks(footerRotator);
            nameText.setText(name);
            footerHandler.postDelayed(footerRotator, 1000);
        }
    }

    /**
     * Blanks the name, footer, balance, contact and number and stops the footer rotation; the
     * status text and light are left for the state branches to set.
     */
    private void clearDisplay() {
        nameText.setText("");
        footerHandler.removeCallbacks(footerRotator);
        footerText.setText("");
        balanceText.setText("");
        contactText.setText("");
        numberInput.getText().clear();
    }

    /**
     * Restarts the dots with a new prefix. The zero delay draws the first frame on the handler's
     * next pass instead of waiting a full interval.
     */
    private void startDotsAnimation(final String status) {
        statusPrefix = status;
        dotCount = 1;
        dotsHandler.removeCallbacks(dotsRunner);
        dotsHandler.postDelayed(dotsRunner, 0);
    }

    /**
     * Feeds the key to numberInput as if it had been typed, so it inserts or deletes at the
     * cursor. With "123" and the cursor at 0, '+' gives "+123"; with "+123" a second '+' is
     * dropped; with "12" and the cursor at 2, '+' is dropped too.
     */
    private void dispatchKey(final int keyCode) {
        // A "+" is only accepted once and only at the start of the number
        if (keyCode != KeyEvent.KEYCODE_PLUS) {
            final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            numberInput.onKeyDown(keyCode, event);
        } else if (!numberInput.getText().toString().contains("+")
                && (numberInput.getText().toString().equals("") || numberInput.getSelectionStart() == 0)) {
            final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            numberInput.onKeyDown(keyCode, event);
        }
    }

    /**
     * The slide-in plays only when the banner is hidden, so a run of messages changes the text
     * without replaying the animation.
     */
    public final void showErrorLayout() {
        if (errorLayout.getVisibility() == View.GONE) {
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.startAnimation(slideInAnim);
        }
    }

    /**
     * Hiding and clearing the text wait for the fade's end callback; setting GONE straight away
     * would cut the fade off. The shared animation's listener is set again on each call, and
     * nothing happens when the banner is already hidden.
     */
    public final void hideErrorLayout() {
        if (errorLayout.getVisibility() == View.VISIBLE) {
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    errorLayout.setVisibility(View.GONE);
                    errorText.setText("");
                }
            });
            errorLayout.startAnimation(fadeOutAnim);
        }
    }

    /**
     * Inflates the layout without attaching it to the container; the view lookups and wiring
     * happen in onActivityCreated.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialer_fragment,
                container, false);
    }

    /**
     * Null states are dropped. Message.obtain takes a pooled message, and the 100 ms delay means a
     * state that stateHandler feeds back to itself, as its default branch does, is handled on a
     * later pass rather than by recursion.
     */
    @Override
    public final void onStateChanged(final CkslibraryEnum state, final String message) {
        if (state != null) {
            Message msg = Message.obtain();
            msg.what = state.getStatus();
            msg.obj = message;
            stateHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Stores the name and number under fixed preference keys, which the call key reads back when
     * it is pressed with an empty field. The write goes through the app context but is skipped
     * once the fragment is detached.
     */
    public final void saveDialerContact(final String contactName, final String contactNumber) {
        if (getActivity() != null) {
            // Save the current values to load next time
            Preferences.putString(CksTabService.getAppContext(),
                    "dialerContactName", contactName);
            Preferences.putString(CksTabService.getAppContext(),
                    "dialerContactNumber", contactNumber);
        }
    }

    /**
     * Finds the views, wires and sizes the keypad, makes the tone generator and sends the first
     * handler message. setRetainInstance keeps this object, with its animations, tone generator
     * and handlers, across configuration changes while the view is rebuilt.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        stateText = (TextView) getView().findViewById(R.id.dialerState);
        stateLight = (ImageView) getView().findViewById(R.id.dialerStateLight);
        nameText = (TextView) getView().findViewById(R.id.dialerName);
        errorText = (TextView) getView().findViewById(R.id.dialerError);
        balanceText = (TextView) getView().findViewById(R.id.dialerBalance);
        contactText = (TextView) getView().findViewById(R.id.dialerContact);
        footerText = (TextView) getView().findViewById(R.id.dialerFooter);
        errorLayout = (FrameLayout) getView().findViewById(R.id.errorLayout);
        numberInput = (EditText) getView().findViewById(R.id.EditTextPhoneNumber);
        // The touch is still passed to the EditText so the cursor moves to where the user tapped;
        // the keyboard is then hidden, and returning true consumes the event.
        numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);

                // Hide software keyboard
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);

                return true;
            }
        });

        // On a retained instance the animations survive a view rebuild, so loading them and
        // setting the window's keyboard mode happen only the first time.
        if (slideInAnim == null || fadeOutAnim == null) {
            slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
            fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        Dialpad mDialer = (Dialpad) getView().findViewById(R.id.dialerFragmentKeypad);

        // Screen height in pixels, taken from DisplayMetrics on API 13 and later and from the
        // older getHeight call before that.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            height = metrics.heightPixels;
        } else {
            height = display.getHeight();
        }

        // The keypad is kept at least half the screen tall: a 1920-pixel display gives 1920 * 50 /
        // 100 = 960.
        int padHeight = height * 50 / 100;
        mDialer.setMinimumHeight(padHeight);

        mDialer.setOnDialpadKeyListener(this);

        // 100 is the top of ToneGenerator's 0 to 100 volume scale. The constructor can throw, and
        // then no key tones are played.
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            } catch (Exception e) {
                toneGenerator = null;
            }
        }

        // The message has no obj, so the banner step is skipped and only the switch runs, for what
        // -1.
        stateHandler.sendEmptyMessage(-1);
    }

    /**
     * Plays the button's tone unless buttonTone is -1, then acts on keyCode: fixed negative codes
     * clear, delete, call or open the contacts screen, and every other code is typed into the
     * number.
     */
    @Override
    public void onClick(int keyCode, int buttonTone) {
        if (toneGenerator != null && buttonTone != -1) {
            toneGenerator.startTone(buttonTone, 100);
        }
        switch (keyCode) {
            // Clears the whole number along with the contact name.
            case -110323:
                numberInput.getText().clear();
                contactText.setText("");
                break;
            // Deletes one character before the cursor through a DEL key event.
            case -110324:
                dispatchKey(KeyEvent.KEYCODE_DEL);
                break;
            // The call key: the number is checked against the hash codes below in order. Only the
            // code that lists codes and the two that switch hot keys on or off work at all times;
            // the rest act only while hot keys are on. Most matches clear the field afterwards.
            case -15624: {
                final String number = numberInput.getText().toString();
                String contact = contactText.getText().toString();
                // clear contactText
                contactText.setText("");
                // Read once before any branch runs; the branches below test this copy, so
                // switching hot keys on takes effect from the next press.
                final boolean hotKeysEnabled = DialerManager.hotKeysEnabled;

                // Shows the text from UssdCodes.listUssdCodes in a scrollable dialog. The
                // isFinishing check avoids opening a dialog on an activity that is closing, which
                // would throw.
                if (number.equals("*#000000#")) {
                    Main main = (Main) getActivity();
                    try {
                        if (!main.isFinishing()) {
                            View view = LayoutInflater.from(main).inflate(R.layout.scrollable_view, null);
                            TextView textView = (TextView) view.findViewById(R.id.formattedText);
                            UssdCodes.getInstance();
                            textView.setText(UssdCodes.listUssdCodes());

                            final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                    .setTitle("List of all hashcodes")
                                    .setView(view)
                                    .setCancelable(true)
                                    .setPositiveButton("Ok", new NoOpClickListener(main));

                            builder.create().show();
                        }
                    } catch (Exception exception) {
                        // fail silently
                    }
                    numberInput.setText("");
                } else if (number.equals("*#000777#")) {
                    Main main = (Main) getActivity();
                    try {
                        if (!main.isFinishing()) {
                            DialerManager.hotKeysEnabled = true;
                            Toast.makeText(main, "Hot key Enabled", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception exception) {
                        // fail silently
                    }
                    numberInput.setText("");
                } else if (number.equals("*#000770#")) {
                    Main main = (Main) getActivity();
                    try {
                        if (!main.isFinishing()) {
                            DialerManager.hotKeysEnabled = false;
                            Toast.makeText(main, "Hot key Disabled", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception exception) {
                        // fail silently
                    }
                    numberInput.setText("");
                } else if (number.equals("*#0101#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        main.confirmClearCache();
                    }
                    numberInput.setText("");
                } else if (number.equals("*#02#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {
                                final boolean isDebugOn = Preferences.getBoolean(main.getApplicationContext(),
                                        "enable_loop_back", false);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setMessage("Loop Back is currently "
                                                + (isDebugOn ? "enable." : "disable."))
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", new NoOpClickListener(main));
                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            // fail silently
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#020#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setMessage("Want to Disable Loop Back?")
                                        .setCancelable(true)
                                        .setNegativeButton("Cancel", new NoOpClickListener(main))
                                        .setPositiveButton("Ok", new DisableLoopBackClickListener(main));
                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            // fail silently
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#021#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setMessage("Want to Enable Loop Back?")
                                        .setCancelable(true)
                                        .setNegativeButton("Cancel", new NoOpClickListener(main))
                                        .setPositiveButton("Ok", new EnableLoopBackClickListener(main));
                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            // fail silently
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#03#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        new com.zalmerel.dialer.NetworkUtils.StatusReportTask(main).execute(new String[0]);
                    }
                    numberInput.setText("");
                } else if (number.startsWith("*#06*1*")) {
                    if (hotKeysEnabled) {
                        if (Main.parseMccMnc(number)) {
                            PhoneStateReceiver.getDialer().refreshBalance();
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#06*0#")) {
                    if (hotKeysEnabled) {
                        Main.resetOperatorCodes();
                        PhoneStateReceiver.getDialer().refreshBalance();
                    }
                    numberInput.setText("");
                } else if (number.equals("*#05*3#")) {
                    if (hotKeysEnabled) {
                        numberInput.setText("");
                        DialerManager.customAuthEnabled = true;
                        Toast.makeText(getActivity(), "Custom Auth Enabled", Toast.LENGTH_LONG).show();
                    }
                } else if (number.equals("*#05*4#")) {
                    if (hotKeysEnabled) {
                        numberInput.setText("");
                        DialerManager.customDnsEnabled = true;
                        Toast.makeText(getActivity(), "Custom DNS Enabled", Toast.LENGTH_LONG).show();
                    }
                } else if (number.equals("*#05*0#")) {
                    if (hotKeysEnabled) {
                        numberInput.setText("");
                        DialerManager.customAuthEnabled = false;
                        DialerManager.customDnsEnabled = false;
                        Toast.makeText(getActivity(), "Test Auth/DNS Disabled", Toast.LENGTH_LONG).show();
                    }
                } else if (number.equals("*#05*5#")) {
                    // The listener receives the EditText itself, so it reads whatever domain is
                    // typed after the dialog opens.
                    if (hotKeysEnabled) {

                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {
                                final EditText input = new EditText(main);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setTitle("Enter Domain")
                                        .setView(input)
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", new ResolveDomainClickListener(main, input));
                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                    }
                    numberInput.setText("");
                } else if (number.equals("*#00*1#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {

                                View view = LayoutInflater.from(main).inflate(R.layout.scrollable_view, null);
                                TextView textView = (TextView) view.findViewById(R.id.formattedText);

                                // The debug text from AuthController.buildDebugInfo is shown in
                                // the same scrollable layout as the hash code list.
                                String message = AuthController.buildDebugInfo();
                                textView.setText(message);

                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setTitle("Internal Details")
                                        .setView(view)
                                        .setCancelable(true)
                                        .setPositiveButton("Ok", new NoOpClickListener(main));

                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#00*2#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        main.showRuntimeDetails();
                    }
                    numberInput.setText("");
                } else if (number.equals("*#00*3#")) {
                    if (hotKeysEnabled) {
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {
                                DialerManager.connectWhenRooted = true;
                                Toast.makeText(main, "Reconnecting", Toast.LENGTH_SHORT)
                                        .show();
                                PhoneStateReceiver.getDialer().refreshBalance();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    numberInput.setText("");
                } else if (number.equals("*#0102#")) {
                    if (hotKeysEnabled) {
                        DialerManager.skipAuthAddresses = true;
                        Main main = (Main) getActivity();
                        main.confirmClearCache();
                    }
                    numberInput.setText("");
                } else if (number.equals("*#0103#")) {
                    if (hotKeysEnabled) {
                        DialerManager.skipAuthAddresses = true;
                        Main main = (Main) getActivity();
                        try {
                            if (!main.isFinishing()) {

                                final AlertDialog.Builder builder = new AlertDialog.Builder(main)
                                        .setMessage("Want to clear data?")
                                        .setCancelable(true)
                                        .setPositiveButton("Yes", new ClearDataClickListener(main))
                                        .setNegativeButton("No", new CancelDialogClickListener(main));
                                builder.create().show();
                            }
                        } catch (Exception exception) {
                            // fail silently
                        }
                    }
                    numberInput.setText("");
                } else if (!number.equals("") && (DialerManager.state != null
                        && DialerManager.state == CkslibraryEnum.ERegistered)) {
                    // With no name shown, looks the number up in the device contacts and takes the
                    // first match's display name. The cursor is closed on both paths; an exception
                    // such as a denied contacts permission is printed and the call goes ahead
                    // without a name.
                    if (contact.equals("")) {
                        try {
                            Uri lookupUri = Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(number));
                            Cursor c = getActivity().getContentResolver().query(lookupUri,
                                    new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                contact = c.getString(0);
                                c.close();
                                contactText.setText(contact);
                            } else if (c != null) {
                                c.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // getString can return null for a null column, which becomes an empty name
                    // here.
                    contact = contact == null ? "" : contact;

                    // Strips spaces and the '+', '-', '*' and '#' symbols: "+44 20-7946*1#"
                    // becomes "442079461". Other characters, such as parentheses, are left in
                    // place.
                    final String callNumber = number
                            .replace(" ", "")
                            .replace("+", "")
                            .replace("-", "")
                            .replace("*", "")
                            .replace("#", "");

                    PhoneStateReceiver.getDialer().callNumber(callNumber);

                    // The stripped number is what gets saved, so a later empty-field press refills
                    // it without symbols.
                    saveDialerContact(contact, callNumber);

                    // Label for the voice recorder: the first eight characters of the contact, an
                    // underscore and the number, or just the number when there is no contact.
                    // "Alexandra" and "12345" give "Alexandr_12345".
                    final String svMessage = contact.length() == 0 ? callNumber : contact
                            .substring(0, contact.length() > 8 ? 8 : contact.length())
                            + "_" + callNumber;
                    VoiceRecorder.getInstance().lastMessage = svMessage;
                } else if (number.equals("") && (DialerManager.state != null
                        && DialerManager.state == CkslibraryEnum.ERegistered)) {
                    final String newContactName = Preferences.getString(CksTabService.getAppContext(),
                            "dialerContactName", "");
                    final String newContactNumber = Preferences.getString(CksTabService.getAppContext(),
                            "dialerContactNumber", "");
                    contactText.setText(newContactName);
                    numberInput.setText(newContactNumber);
                }
                break;
            }
            // Opens the system show-or-create contact screen for the trimmed number; if no
            // activity handles the intent, the exception is printed and nothing else happens.
            case -1324: {
                final String number = numberInput.getText().toString().trim();
                if (!number.equals("")) {
                    final Intent openContactIntent = new Intent(
                            "com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                            Uri.parse("tel:" + number));

                    openContactIntent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                    try {
                        startActivity(openContactIntent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
            }
            // Every other key code is typed into the number through dispatchKey, which applies the
            // '+' rule.
            default:
                dispatchKey(keyCode);
                break;
        }
    }

    /**
     * Repaints the status views from DialerManager's stored state because onPause blanked the
     * display, after making the tone generator again and hiding the keyboard.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // the tone generator is released on pause
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            } catch (Exception e) {
                toneGenerator = null;
            }
        }

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // With no state yet, with EAccessPoint, or during a call, nothing is repainted; during a
        // call the in-call screen is shown instead.
        if ((DialerManager.state == null) ||
                (DialerManager.state == CkslibraryEnum.EAccessPoint) || DialerManager.inCall) {
            if (DialerManager.inCall) {
                DialerManager.showIncallScreen();
            }
            return;
        }

        if (DialerManager.state != null) {
            // Follows the same banner rule as stateHandler: non-empty text is shown, except for
            // balance and contact states.
            if (DialerManager.state != CkslibraryEnum.JBalanceReceived &&
                    DialerManager.state != CkslibraryEnum.JContact) {
                if (DialerManager.stateMessage != null &&
                        !DialerManager.stateMessage.equals("")) {
                    errorText.setText(DialerManager.stateMessage);
                    showErrorLayout();
                }
            }

            // These branches copy the matching stateHandler cases, so a change to one needs the
            // same change in the other. The banner's auto-hide timers are not scheduled here, so a
            // banner shown on resume stays until another state hides it.
            if (DialerManager.state == CkslibraryEnum.EConnectionError ||
                    DialerManager.state == CkslibraryEnum.EUnregistered) {
                dotsHandler.removeCallbacks(dotsRunner);
                stateText.setTextColor(Color.RED);
                stateText.setText("Unregistered");
                stateLight.setImageResource(R.drawable.offline);
            } else if (DialerManager.state == CkslibraryEnum.EAuthenticating || DialerManager.state == CkslibraryEnum.EAuthTrying) {
                clearDisplay();
                stateText.setTextColor(Color.WHITE);
                startDotsAnimation("Authenticating");
                stateLight.setImageResource(R.drawable.offline);
            } else if (DialerManager.state == CkslibraryEnum.ERegistering) {
                stateText.setTextColor(Color.WHITE);
                startDotsAnimation("Registering");
                stateLight.setImageResource(R.drawable.waiting);
                showFooter();
            } else if (DialerManager.state == CkslibraryEnum.ERegistered) {
                dotsHandler.removeCallbacks(dotsRunner);
                stateText.setTextColor(Color.WHITE);
                stateText.setText("Registered");
                stateLight.setImageResource(R.drawable.online);
                showFooter();

                // The balance is put back because clearDisplay in onPause blanked it; an empty or
                // null balance leaves the line blank.
                if (DialerManager.balance != null && !DialerManager.balance.equals("")) {
                    balanceText.setText("Balance: " + DialerManager.balance);
                }
            }
        }
    }

    /**
     * The shown contact and number are saved before clearDisplay wipes them, so these two steps
     * must stay in this order. An empty field at pause saves empty values over the last call. The
     * tone generator is released here and rebuilt in onResume.
     */
    @Override
    public final void onPause() {
        // Save the current values
        saveDialerContact(contactText.getText().toString(),
                numberInput.getEditableText().toString());

        // Clear the display
        clearDisplay();

        // Release the tone generator
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        super.onPause();
    }

    /**
     * Removes pending state messages, banner timers and the dots runner before the views go away,
     * because each of them would otherwise update views from the old layout.
     */
    @Override
    public final void onDestroyView() {
        stateHandler.removeCallbacksAndMessages(null);
        dotsHandler.removeCallbacks(dotsRunner);
        super.onDestroyView();
    }
}
