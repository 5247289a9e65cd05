/*
 * Shows facts about the current model and the app: product name or ID, parameter version,
 * parameter CRC and serial in fixed text views, plus a list of name/value pairs from the model.
 * onResume reloads the current model from the application's model cache, refreshes the list and
 * fills the text views. When the model's serial is blank, it shows values saved in an earlier
 * session; otherwise it saves the fresh ones. The mode switch and a hidden run of quick taps on
 * the app label both open a confirmation dialog that flips the shared static basic-mode flag and
 * persists it.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.brinodex.programmer.communication.CheckSum;
import org.brinodex.programmer.extraclass.QuickstartPreferences;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmertk.R;

public class AboutActivity extends Activity {

    private AboutListAdapter aboutAdapter;
    /**
     * When true, the product field shows the hex ID instead of the name; it is reset to false on
     * every resume.
     */
    private boolean productIDmode = false;
    private Model currentModel;
    /**
     * Both strings are built in onResume so the long-press toggle can swap between them without
     * recomputing.
     */
    private String productIDString;
    private String productNameString;
    private TextView productID;
    private TextView parameterVer;
    private TextView serialNumber;
    private TextView parameterCrc;
    private Switch appModeSwitch;
    private long tapTime = 0;    //for easter egg
    /**
     * Counts quick taps from 0 to 7; an eighth tap that arrives in time opens the mode dialog.
     */
    private int tapCounts = 0;   //for easter egg

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

       productID = (TextView)findViewById(R.id.product_id);
        parameterVer = (TextView)findViewById(R.id.parameter_ver);
        serialNumber = (TextView)findViewById(R.id.serial_number);
        parameterCrc = (TextView)findViewById(R.id.parameter_crc);
        appModeSwitch = (Switch)findViewById(R.id.app_mode_toggle);

        ListView aboutListview = (ListView)findViewById(R.id.about_listview);

        // Read before the adapter is attached, because getCount dereferences currentModel as soon
        // as the list asks for rows.
        currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        aboutAdapter = new AboutListAdapter();
        aboutListview.setAdapter(aboutAdapter);

        //listeners for the info section

        productID.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each long press flips between name and ID and changes the label text to match.
                productIDmode = !productIDmode;

                if(productIDmode)
                {
                    ((TextView)v).setText(productIDString);
                    ((TextView)findViewById(R.id.product_id_label)).setText(R.string.product_id);
                }else
                {
                    ((TextView)v).setText(productNameString);
                    ((TextView)findViewById(R.id.product_id_label)).setText(R.string.product_name);
                }
                return true;
            }
        });

        View appLabel = findViewById(R.id.application_info_label);

        appLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap starts the clock, and each later tap within one second of the
                // previous counted tap advances the count. Traced: taps one to seven take the
                // count from 0 to 7, the fifth tap sees 4 and shows the hint, and the eighth tap
                // reaches the final branch.
                if(tapCounts==0)
                {
                    tapTime = System.nanoTime();
                    tapCounts++;
                }
                else if(tapCounts<7)
                {
                    if(tapCounts==4)
                    {
                        Toast.makeText(getApplicationContext(), R.string.four_more_taps, Toast.LENGTH_LONG).show();
                    }

                    // 1000000000 ns is one second, measured from the previous counted tap rather
                    // than from the first tap.
                    if(System.nanoTime() - tapTime > 1000000000)
                    {
                        //if you don't hit the next tap in time, start over.
                        tapCounts = 0;
                    }else
                    {
                        //if your taps are still happening relatively quickly
                        tapCounts++;
                        tapTime = System.nanoTime();
                    }
                }else
                {
                    //on the final tap, reset the count and offer the mode change if it came in time
                    tapCounts = 0;
                    if(System.nanoTime() - tapTime <= 1000000000)
                        showModeChangeDialog();
                }
            }
        });

        appLabel.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the same label opens the splash screen with a fade; returning
                // true keeps it from also counting as a tap.
                Intent intent = new Intent(AboutActivity.this, SplashActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                return true;
            }
        });

        // A click has already flipped the switch's checked state, and the dialog handlers set it
        // back from the mode flag unless the change is confirmed.
        appModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeChangeDialog();
            }
        });

        TextView applicationVer = ((TextView)findViewById(R.id.application_ver));
        applicationVer.setText(((AS3XManager)getApplication()).APP_VERSION);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.advanced_settings_menu_dialog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_advanced_settings:
                // The dialog writes its own preferences and pushes them to the protocol when it is
                // dismissed.
                DialogFragment advancedSettingsDialog = new AdvancedSettingsDialogFragment();
                advancedSettingsDialog.show(getFragmentManager(), "Tag");
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void showModeChangeDialog()
    {
        // The title offers the opposite of the current mode, read once when the dialog is built.
        boolean basicMode = AS3XManager.basicMode;

        //ask the user to confirm switching between basic and advanced mode
        AlertDialog.Builder basicModeDialog = new AlertDialog.Builder(AboutActivity.this);
        if(!basicMode)
        {
            basicModeDialog.setTitle(R.string.enable_basic_mode);
        }else
        {
            basicModeDialog.setTitle(R.string.enable_advanced_mode);
        }
        basicModeDialog.setCancelable(true);
        basicModeDialog.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The negation is stored before the static flag is flipped, so the saved value and
                // the in-memory flag end up equal. The switch then follows the new flag.
                SharedPreferences.Editor settingsEditor = AS3XManager.getSharedPreferences().edit();
                settingsEditor.putBoolean("basicMode",!AS3XManager.basicMode);
                settingsEditor.apply();
                AS3XManager.basicMode = !AS3XManager.basicMode;
                appModeSwitch.setChecked(AS3XManager.basicMode);
            }
        });
        basicModeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel restores the switch from the unchanged flag, undoing the flip that a
                // switch click caused.
                appModeSwitch.setChecked(AS3XManager.basicMode);
            }
        });
        basicModeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or a touch outside undoes the flip as cancel does.
                appModeSwitch.setChecked(AS3XManager.basicMode);
            }
        });
        basicModeDialog.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-read on every resume; the list refresh relies on getCount and getItem reading this
        // field.
        this.currentModel = ((AS3XManager)this.getApplication()).modelCache.getCurrentModel();
        //model info
        aboutAdapter.notifyDataSetChanged();  //update the listview

        // An ID missing from the map falls back to the unknown string.
        this.productNameString = Model.productIDMap.get(this.currentModel.getProductID());
        if(this.productNameString==null)
        {
            this.productNameString = getString(R.string.unknown);
        }

        // Masking with 0xff keeps the low 8 bits, so 300 (0x12C) shows as 0x2C and -1 as 0xFF.
        // There is no zero padding, so 5 shows as 0x5.
        this.productIDString = "0x" + Integer.toHexString( this.currentModel.getProductID() & 0xff).toUpperCase();
        this.productID.setText(productNameString);
        this.productIDmode = false;

        String parameterVerString = "0x" + Integer.toHexString( this.currentModel.getParameterVersion() & 0xff).toUpperCase();
        this.parameterVer.setText(parameterVerString);

        CheckSum checkSum = new CheckSum();
        // The register block size divided by four is passed as the length argument, so a size of
        // 256 gives 64. Long.toHexString drops leading zeros.
        String parameterCrcString = "0x" + Long.toHexString(checkSum.CRC_CalcBlockCRC(currentModel.getParameters().getFPRegs().getAsBytes(), currentModel.getParameters().getSizeFPREGS()/4)).toUpperCase();
        this.parameterCrc.setText(parameterCrcString);

        //if the serial is blank (all 0xFF), show the info saved from a previous app session
        byte[] emptySerial = new byte[32];
        // The reference is 32 bytes of 0xFF decoded as US-ASCII; the check below holds only when
        // the model's serial text equals that decoded string exactly.
        Arrays.fill(emptySerial, (byte) 255);
        String emptySerialText = new String(emptySerial, Charset.forName("US-ASCII"));
        if (!emptySerialText.equals(currentModel.getSerialText())) {
            this.serialNumber.setText(currentModel.getSerialText());
            // Called after all four views are filled, because it saves what the views show rather
            // than the model values.
            saveProductInfo();
        }
        else {
            // A blank serial keeps the values just set unless a serial was saved earlier, in which
            // case all four views are overwritten.
            showProductInfo();
        }

        appModeSwitch.setChecked(AS3XManager.basicMode);
    }


    private void saveProductInfo() {
        QuickstartPreferences prefs = new QuickstartPreferences();
        prefs.setProductSerial(this, this.serialNumber.getText().toString());
        prefs.setProductName(this, this.productID.getText().toString());
        prefs.setParameterVersion(this, this.parameterVer.getText().toString());
        prefs.setParameterCRC(this, this.parameterCrc.getText().toString());
    }

    public void showProductInfo(){
        QuickstartPreferences prefs = new QuickstartPreferences();
        // An empty saved serial means nothing has been stored yet, so the current view contents
        // are left as they are.
        if (!prefs.getProductSerial(this).isEmpty()) {
            this.serialNumber.setText(prefs.getProductSerial(this));
            this.productID.setText(prefs.getProductName(this));
            this.parameterVer.setText(prefs.getParameterVersion(this));
            this.parameterCrc.setText(prefs.getParameterCRC(this));
        }
    }

    /**
     * Feeds the model's about pairs into the list as name and value rows. The rows are
     * display-only, since isEnabled returns false for every position.
     */
    private class AboutListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return currentModel.getAboutItems().size();
        }

        @Override
        public Object getItem(int position) {
            return currentModel.getAboutItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {return false;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Model.AboutPair aboutItem = (Model.AboutPair)getItem(position);


            LinearLayout thisView;

            // A recycled row is reused when the list supplies one; both labels are always
            // rewritten, so no stale text remains.
            if(convertView == null)
            {
                //inflate a new list item view
                thisView = (LinearLayout)AboutActivity.this.getLayoutInflater().inflate(R.layout.about_listview_item, parent, false);
            }else{
                thisView = (LinearLayout)convertView;
            }

            TextView label1 = (TextView)thisView.findViewById(R.id.label1);
            TextView label2 = (TextView)thisView.findViewById(R.id.label2);
            label1.setText(aboutItem.name);
            label2.setText(aboutItem.value);
            return thisView;
        }
    }

}
