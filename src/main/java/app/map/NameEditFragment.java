/*
 * Lets the user edit a name passed in the "name" argument and send it out with the "did" id. A
 * TextWatcher limits the text to 14 bytes by reverting to the last accepted name, and copies each
 * accepted text into the arguments under "changedName". Pressing Enter hides the keyboard and
 * makes the field unfocusable until it is tapped again; the toolbar save button broadcasts
 * SAVE_NAME with the field's text and the id.
 */
package app.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenvera.gspathfinder.R;

public class NameEditFragment extends Fragment  implements View.OnClickListener {
    public Context context;
    /**
     * Caret position restored after a rejected edit; set to the end of the accepted text.
     */
    public int cursorPos;
    public Toolbar toolbar;
    public Button editButton;
    public String name;
    public EditText name_et;
    /**
     * Arguments bundle, kept so the watcher can write "changedName" into it.
     */
    public Bundle args;
    public int dogId;
    public NameEditFragment() {
        // Required empty public constructor
        cursorPos = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_name, container, false);

        // getArguments must be non-null; a missing "name" gives null and a missing "did" gives 0.
        args = getArguments();
        name = args.getString("name");
        dogId = args.getInt("did");

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar1);
        String messageOld = getResources().getString(R.string.edit_name_title);
        String message = messageOld;
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(message);
        editButton = (Button)toolbar.findViewById(R.id.btn_edit);
        editButton.setTextColor(getActivity().getColor(R.color.white));
        editButton.setText(getResources().getText(R.string.edit_save));
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new NameBackClickListener(this));


        name_et = (EditText)rootView.findViewById(R.id.et_edit_name);
        name_et.setOnClickListener(this);
        name_et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Enter hides the keyboard and consumes the key, so no newline reaches the
                    // field; other keys pass through.
                    imm.hideSoftInputFromWindow(name_et.getWindowToken(), 0);
                    // set the EditText to non-focusable
                    name_et.setFocusable(false);

                    // Both focus flags are cleared so neither touch nor navigation refocuses the
                    // field; tapping it runs onClick, which sets them back.
                    name_et.setFocusableInTouchMode(false);
                    return true;
                }
                return false;
            }
        });
        name_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    cursorPos = name_et.getSelectionEnd();
            }
        });
        name_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length is measured in bytes of the platform default charset, not in characters:
                // on Android that is UTF-8, so 14 ASCII letters pass while five 3-byte characters,
                // 15 bytes, are rejected.
                int byteLength = s.toString().getBytes().length;
                if(byteLength <= 14) {
                    name = s.toString();
                    args.putString("changedName", name);
                    cursorPos = s.toString().length();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restore the last accepted name when the text exceeds 14 bytes
                if(s.toString().getBytes().length > 14) {
                    // Rejected text is replaced with name, last set by onTextChanged or from the
                    // arguments, and the caret moves to its end; this setText runs the watcher
                    // again.
                    name_et.setText(name);
                    cursorPos = name_et.getText().length();

                    name_et.setSelection(cursorPos);
                }
            }
        });
        // Set after the watcher is attached, so the initial name also passes through onTextChanged
        // and is stored as "changedName" when within 14 bytes.
        name_et.setText(name);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_edit:
                // Sends the field's current text, not the name field, with the id; the fragment
                // stays open.
                Intent intent = new Intent("com.zenvera.btle.action.SAVE_NAME");
                intent.putExtra("name",name_et.getText().toString());
                intent.putExtra("dogId", dogId);
                context.sendBroadcast(intent);
                setKeyboardVisible(name_et, false);
                break;
            case R.id.et_edit_name:
                // set the EditText to Focusable
                name_et.setFocusable(true);
                name_et.setFocusableInTouchMode(true);
                break;

        }

    }

    /**
     * Shows or hides the soft keyboard for v and returns InputMethodManager's result.
     */
    public boolean setKeyboardVisible(View v, boolean visible) {
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(visible)
            return manager.showSoftInput(v, 0);
        else
            return manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
