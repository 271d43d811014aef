/*
 * Runs a save-as screen where the user types a file name, picks a target directory through
 * ChooseDirectory and, optionally, a format from radio buttons; the composed full path is then
 * returned as the activity result. Settings come from intent extras read in onCreate. The text on
 * dirButton and in fileNameEdit is the live state that onClick, the existing-name check and
 * finishWithResult read back. A case-insensitive match against the directory listing asks for
 * overwrite confirmation, and that answer is included in the result.
 */
package com.tf.thinkdroid.pdf.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class SaveAs extends Activity
    implements TextWatcher, View.OnClickListener
{
    /**
     * One format choice, delivered as a Parcelable intent extra, so each implementation must also
     * be Parcelable or the cast in onCreate fails. getLabel is used as a string resource id, and
     * getRadioId becomes the radio button's view id. getExtension is appended to the file name
     * exactly as returned.
     */
    interface RadioItem
    {

        public abstract int getLabel();

        public abstract String getExtension();

        public abstract int getRadioId();
    }


    public SaveAs()
    {
        radioItemsAdded = false;
        fileExists = false;
        overwritten = false;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(ResourceHelper.getIdentifier("layout", "tfp_save_as"));
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if(title != null)
            setTitle(title);
        fileNameEdit = (EditText)findViewById(ResourceHelper.getIdentifier("id", "tfp_file_name_enter_text"));
        fileNameEdit.addTextChangedListener(this);
        // Filters run in array order on every edit, so the filename filter sees the input before
        // the length filter built with 50.
        InputFilter filters[] = {
            new ViewUtils.InvalidFilenameFilter(getApplication()), new ViewUtils.MaxLengthFilter(getApplication(), 50)
        };
        fileNameEdit.setFilters(filters);
        extensionView = (TextView)findViewById(ResourceHelper.getIdentifier("id", "tfp_manager_file_extension"));
        dirButton = (Button)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_save_to"));
        dirButton.setOnClickListener(this);
        Button okButton = (Button)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_save_as_ok"));
        okButton.setOnClickListener(this);
        okButton.setBackgroundResource(ResourceHelper.getIdentifier("drawable", "actionbar_item_bg"));
        Button cancelButton = (Button)findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_save_as_cancel"));
        cancelButton.setOnClickListener(this);
        cancelButton.setBackgroundResource(ResourceHelper.getIdentifier("drawable", "actionbar_item_bg"));
        // With is_select_format, the file type section is shown (0, VISIBLE) and the extension
        // comes from the checked radio item. Otherwise the section is hidden (8, GONE) and a fixed
        // extension is read from the extras.
        selectFormat = intent.getBooleanExtra("is_select_format", false);
        if(selectFormat)
        {
            findViewById(ResourceHelper.getIdentifier("id", "tfp_file_type")).setVisibility(View.VISIBLE);
            selectedFormatId = intent.getIntExtra("selected_radio_item_id", 0);
            Parcelable items[] = intent.getParcelableArrayExtra("radio_item_list");
            // radio_item_list is required in format mode, and a missing list stops onCreate with
            // this exception.
            if(items == null)
                throw new NullPointerException("INTENT_EXTRA_SAVEAS_RADIO_ITEM_LIST should not be null");
            radioItems = new RadioItem[items.length];
            for(int j = 0; j < items.length; j++)
                radioItems[j] = (RadioItem)items[j];

            extension = getSelectedExtension();
        } else
        {
            findViewById(ResourceHelper.getIdentifier("id", "tfp_file_type")).setVisibility(View.GONE);
            extension = intent.getStringExtra("extension");
        }
        initName = intent.getStringExtra("init_name");
        if(initName != null)
            initName = initName.trim();
        initDir = intent.getStringExtra("init_dir");
        // The starting directory must lie under ChooseDirectory's default directory, and a missing
        // extra or an outside path falls back to the default. The prefix test runs on the
        // untrimmed value, and the trim comes after it.
        if(initDir == null || !initDir.startsWith(ChooseDirectory.getDefaultDirectory()))
            initDir = ChooseDirectory.getDefaultDirectory();
        initDir = initDir.trim();
        RadioGroup radiogroup = (RadioGroup)findViewById(ResourceHelper.getIdentifier("id", "tfp_manager_extensions_radio_group"));
        // Registered before addRadioItems so that its check of the selected id reaches this
        // listener. The listener recomputes extension, displays it and keeps the id for the
        // result.
        radiogroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

            public final void onCheckedChanged(RadioGroup group, int checkedId)
            {
                extension = getSelectedExtension();
                extensionView.setText(extension);
                selectedFormatId = checkedId;
            }

        });
        if(selectFormat)
            addRadioItems(selectedFormatId, radioItems);
        else
        {
            String shownExtension;
            // A fixed extension is shown with a leading dot, so "pdf" displays as ".pdf", and a
            // null extension shows nothing.
            if(extension != null)
                shownExtension = (new StringBuilder(".")).append(extension).toString();
            else
                shownExtension = "";
            extensionView.setText(shownExtension);
        }
        String name = initName;
        if(name != null)
        {
            // Strips the last extension from the initial name: "report.pdf" becomes "report" and
            // "a.b.c" becomes "a.b". ".hidden" is kept whole because its dot is at index 0.
            int dot = name.lastIndexOf('.');
            if(dot > 0)
                name = name.substring(0, dot);
        }
        if(name == null)
            name = "";
        fileNameEdit.setText(name);
        fileNameEdit.setSelection(fileNameEdit.length());
        dirButton.setText(initDir);
        // Snapshot of the names in the starting directory for the overwrite check, rebuilt
        // whenever another directory is chosen.
        existingFiles = listExistingFiles();
        // Outside touches do not close the screen. The window flags turn on fullscreen (1024) and
        // clear layout-in-screen (256).
        setFinishOnTouchOutside(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    /**
     * Adds one button per item and checks selectedRadioId. The radioItemsAdded flag turns repeated
     * calls into no-ops, so buttons are never duplicated.
     */
    private void addRadioItems(int selectedRadioId, RadioItem items[])
    {
        if(!radioItemsAdded)
        {
            RadioGroup radiogroup = (RadioGroup)findViewById(ResourceHelper.getIdentifier("id", "tfp_manager_extensions_radio_group"));
            for(int i = 0; i < items.length; i++)
                radiogroup.addView(createRadioButton(items[i]));

            radiogroup.check(selectedRadioId);
            radioItems = items;
            radioItemsAdded = true;
        }
    }

    /**
     * Dispatches on view id. The directory button opens ChooseDirectory with request code 0,
     * handled in onActivityResult; OK checks the composed name; cancel finishes without setting a
     * result.
     */
    public void onClick(View view)
    {
        if(view.getId() == dirButton.getId())
        {
            Intent intent = ChooseDirectory.createIntent(this, getDirectory());
            startActivityForResult(intent, 0);
        } else
        if(view.getId() == ResourceHelper.getIdentifier("id", "tfp_btn_save_as_ok"))
        {
            String name;
            // In format mode, the radio item's extension is appended with no dot added, while a
            // fixed extension gets a dot, so name "memo" with fixed extension "pdf" gives
            // "memo.pdf", and with none "memo".
            if(selectFormat)
            {
                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder.append(getFileName());
                stringbuilder.append(getSelectedExtension());
                name = stringbuilder.toString();
            } else
            {
                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder.append(getFileName());
                if(extension != null)
                    stringbuilder.append(".").append(extension);
                name = stringbuilder.toString();
            }
            // Linear, case-insensitive scan of the cached listing, so "Memo.PDF" on disk matches
            // "memo.pdf".
            for(String existing : existingFiles)
            {
                if(existing.equalsIgnoreCase(name))
                {
                    fileExists = true;
                    break;
                }
            }

            if(!fileExists)
            {
                finishWithResult();
            } else
            {
                // On a match, the user must confirm before the screen finishes. Yes marks the
                // result as overwriting, and No only closes the prompt and leaves the screen open.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(ResourceHelper.getIdentifier("string", "tfp_menu_save_as"));
                builder.setMessage(ResourceHelper.getIdentifier("string", "tfp_saveas_msg_existing_file"));
                builder.setPositiveButton(ResourceHelper.getIdentifier("string", "tfp_misc_yes"), new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        overwritten = true;
                        finishWithResult();
                    }

                });
                builder.setNegativeButton(ResourceHelper.getIdentifier("string", "tfp_misc_no"), new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                    }

                });
                builder.show();
                // show() does not block, so the flag is reset at once and the next OK press scans
                // again, for example after the name is edited.
                fileExists = false;
            }
        } else
        if(view.getId() == ResourceHelper.getIdentifier("id", "tfp_btn_save_as_cancel"))
            finish();
    }

    /**
     * Finds the item whose radio id equals the checked button id, which is -1 when nothing is
     * checked. Returns null when no item matches or when the lookup throws, as it does while
     * radioItems is still null.
     */
    public final String getSelectedExtension()
    {
        String s;
        try
        {
            int checkedId = ((RadioGroup)findViewById(ResourceHelper.getIdentifier("id", "tfp_manager_extensions_radio_group"))).getCheckedRadioButtonId();
            for(RadioItem radioitem : radioItems)
            {
                if(radioitem.getRadioId() == checkedId)
                    return radioitem.getExtension();
            }

            s = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        return s;
    }

    /**
     * Only a RESULT_OK (-1) answer to request 0 is used. The chosen directory replaces the button
     * text that getDirectory reads, and the listing is rebuilt for it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 0 && resultCode == RESULT_OK)
        {
            String dir = intent.getStringExtra("selected_dir").trim();
            dirButton.setText(dir);
            existingFiles = listExistingFiles();
        }
    }

    /**
     * Enables OK only when the text holds a non-whitespace character, so both "" and "   " disable
     * it.
     */
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
        String name = text.toString();
        boolean enabled;
        if(TextUtils.isEmpty(name.trim()) || TextUtils.isEmpty(name))
        {
            enabled = false;
        } else
        {
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(name);
            String s1;
            if(extension != null && extension.length() > 0)
                s1 = (new StringBuilder(".")).append(extension).toString();
            else
                s1 = "";
            stringbuilder.append(s1);
            enabled = true;
        }
        findViewById(ResourceHelper.getIdentifier("id", "tfp_btn_save_as_ok")).setEnabled(enabled);
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    public void afterTextChanged(Editable editable)
    {
    }

    /**
     * The item's radio id becomes the button's view id, which is how check(), getSelectedExtension
     * and onResume find the button again. Width -1 fills the parent. A label that fails to resolve
     * is logged, and the button stays without text.
     */
    private RadioButton createRadioButton(RadioItem radioitem)
    {
        RadioButton radiobutton = new RadioButton(this);
        ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(this, 33));
        radiobutton.setLayoutParams(layoutparams);
        radiobutton.setId(radioitem.getRadioId());
        try
        {
            radiobutton.setText(radioitem.getLabel());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return radiobutton;
    }

    /**
     * Returns the plain names of the entries in the current directory. Returns an empty array when
     * the path is not a directory or listFiles gives null, so the scan in onClick never meets
     * null.
     */
    private String[] listExistingFiles()
    {
        File file = new File(getDirectory());
        File files[] = file.isDirectory() ? file.listFiles() : null;
        int count;
        String names[];
        int j;
        if(files != null)
            count = files.length;
        else
            count = 0;
        names = new String[count];
        if(files != null)
        {
            for(j = 0; j < files.length; j++)
                names[j] = files[j].getName();

        }
        return names;
    }

    protected void onPause()
    {
        super.onPause();
        fileNameEdit.setSelection(0, 0);
    }

    protected void onResume()
    {
        super.onResume();
        fileNameEdit.setSelection(0, fileNameEdit.length());
        // Labels are set again on every resume. On API 17 and later in right-to-left layouts, the
        // text is aligned to the view start (5), since setTextAlignment does not exist below 17.
        if(radioItems != null)
        {
            for(RadioItem radioitem : radioItems)
            {
                RadioButton radiobutton = (RadioButton)findViewById(radioitem.getRadioId());
                try
                {
                    radiobutton.setText(radioitem.getLabel());
                    if(ViewUtils.isRtl() && android.os.Build.VERSION.SDK_INT >= 17)
                        radiobutton.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

        }
    }

    /**
     * Copies all incoming extras, then adds the full path under selected_dir, the chosen radio id
     * and the overwrite flag, and returns RESULT_OK (-1). Directory "Docs", name "memo" and fixed
     * extension "pdf" give "Docs" + File.separator + "memo.pdf".
     */
    private void finishWithResult()
    {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        StringBuilder stringbuilder = new StringBuilder();
        String path;
        if(selectFormat)
        {
            stringbuilder.append(getDirectory());
            stringbuilder.append(File.separator);
            stringbuilder.append(getFileName());
            stringbuilder.append(getSelectedExtension());
            path = stringbuilder.toString();
        } else
        {
            stringbuilder.append(getDirectory());
            stringbuilder.append(File.separator);
            stringbuilder.append(getFileName());
            if(extension != null)
                stringbuilder.append(".").append(extension);
            path = stringbuilder.toString();
        }
        intent.putExtra("selected_dir", path);
        intent.putExtra("selected_radio_item_id", selectedFormatId);
        intent.putExtra("overwrited_file", overwritten);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void onStart()
    {
        super.onStart();
        Runnable runnable = new Runnable() {

            public final void run()
            {
                fileNameEdit.requestFocus();
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(fileNameEdit, 0);
            }

        };
        // Focus and the soft keyboard are requested 500 ms later through the edit's message queue,
        // not directly in onStart.
        fileNameEdit.postDelayed(runnable, 500L);
    }

    private String getDirectory()
    {
        return dirButton.getText().toString().trim();
    }

    private String getFileName()
    {
        return fileNameEdit.getText().toString().trim();
    }

    private TextView extensionView;
    private EditText fileNameEdit;
    private Button dirButton;
    private String initDir;
    private String initName;
    private boolean selectFormat;
    private RadioItem radioItems[];
    private String extension;
    /**
     * Radio id sent back to the caller, kept current by the checked-change listener.
     */
    private int selectedFormatId;
    private boolean radioItemsAdded;
    protected String existingFiles[];
    /**
     * True only within a single OK press, and reset right after the overwrite prompt is shown.
     */
    private boolean fileExists;
    /**
     * Set only when the user confirms replacing an existing file, and returned as overwrited_file.
     */
    private boolean overwritten;
}
