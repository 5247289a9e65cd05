package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.brinodex.programmer.communication.SpektrumFSKProtocol;
import org.brinodex.programmer.extraclass.ExtendedEditText;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.DXe_System;
import org.brinodex.programmertk.R;

/**
 * Reads the transmitter system struct over FSK and lets the user edit stick mode, battery type and
 * custom voltage thresholds, then writes it back.
 */
public class TransmitterSettingsActivity extends FSKActivity {
	// GUI
	private ExtendedEditText ledEdit;
	private SeekBar ledSeekbar;
	private ExtendedEditText buzzEdit;
	private SeekBar buzzSeekbar;
	private ExtendedEditText endEdit;
	private SeekBar endSeekbar;
	private Spinner modeSpinner;
	private Spinner batterySpinner;
	private Button applyButton;
	// Non-GUI
	private SpektrumFSKProtocol fskProtocol;
	private DXe_System dXeSystem;
	private DXe_System.BatteryType batteryType;
	private int originalStickMode;
	private float initialValue = 0;
	private LocalBroadcastManager broadcastManager;
	private ProgressDialog indefiniteDialog;
	// Bools
	private boolean dataRead = false;
	// Views
	private ViewGroup customRoot;

	/**
	 * The receiver is registered only between onResume and onPause.
	 */
	private BroadcastReceiver fskBroadcastReceiver = new BroadcastReceiver() {
		// Defines what happens on update from the FSK protocol
		@Override
		public void onReceive(Context context, Intent intent) {
			AS3XManager.FSK_GUI_UPDATE messageType = (AS3XManager.FSK_GUI_UPDATE) intent.getSerializableExtra("message");
			switch (messageType) {
			case DATA_READY:
				// The received bytes are zero-padded to 64. More than 64 bytes makes arraycopy
				// throw.
				byte[] txData = new byte[64];
				byte[] recvData = fskProtocol.getInteractiveData();
				// On null the progress dialog stays open and dataRead stays false, so the next
				// onResume reads again.
				if (recvData != null) {
					System.arraycopy(recvData, 0, txData, 0, recvData.length);
					dXeSystem = new DXe_System(txData);
					updateData();
					indefiniteDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmitter_settings);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		modeSpinner = (Spinner) findViewById(R.id.mode_spinner);
		batterySpinner = (Spinner) findViewById(R.id.battery_spinner);
		customRoot = (ViewGroup) findViewById(R.id.custom_root);
		// Battery spinner
		ArrayAdapter<DXe_System.BatteryType> batteryAdapter = new ArrayAdapter<DXe_System.BatteryType>(this,
				android.R.layout.simple_spinner_item, DXe_System.getBatteryTypes());
		batteryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		batterySpinner.setAdapter(batteryAdapter);
		// Battery spinner listener
		batterySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				DXe_System.BatteryType type = (DXe_System.BatteryType) parent.getItemAtPosition(position);
				batteryType = type;
				if (type == DXe_System.BatteryType.CUSTOM) {
					customRoot.setVisibility(View.VISIBLE);
				} else {
					customRoot.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Voltage seekbars and text fields
		ledEdit = (ExtendedEditText) findViewById(R.id.led_value);
		ledSeekbar = (SeekBar) findViewById(R.id.led_seek);
		buzzEdit = (ExtendedEditText) findViewById(R.id.buzz_value);
		buzzSeekbar = (SeekBar) findViewById(R.id.buzz_seek);
		endEdit = (ExtendedEditText) findViewById(R.id.end_value);
		endSeekbar = (SeekBar) findViewById(R.id.end_seek);
		// Linked EditText and SeekBars
		// Note: Seekbar progress is the voltage in tenths of a volt, offset by 40 (4V).
		
		// Always should be less than or equal to the value to the right of it
		
		// LED setup
		ledEdit.setOnFocusChangeListener(
				new LinkedEditTextListener(ledEdit, ledSeekbar));
		// The LED bar cannot drop below the buzz bar, and the buzz bar cannot drop below the end
		// bar, so LED >= buzz >= end always holds.
		ledSeekbar.setOnSeekBarChangeListener(
				new LinkedSeekbarListener(ledSeekbar, ledEdit, buzzSeekbar));
		
		ArrayList<SeekBar> limitedSeeks = new ArrayList<SeekBar>();
		limitedSeeks.add(ledSeekbar);
		
		// BUZZ setup
		buzzEdit.setOnFocusChangeListener(
				new LinkedEditTextListener(buzzEdit, buzzSeekbar));
		buzzSeekbar.setOnSeekBarChangeListener(
				new LinkedSeekbarListener(buzzSeekbar, buzzEdit, endSeekbar, limitedSeeks));
		
		limitedSeeks.add(buzzSeekbar);
		
		// END setup
		endEdit.setOnFocusChangeListener(
				new LinkedEditTextListener(endEdit, endSeekbar));
		endSeekbar.setOnSeekBarChangeListener(
				new LinkedSeekbarListener(endSeekbar, endEdit, limitedSeeks));

		// FSK protocol and broadcasts
		fskProtocol = ((AS3XManager) getApplication()).spmFSKprotocol;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Apply settings button
		applyButton = (Button) findViewById(R.id.apply_settings);
		applyButton.setOnClickListener(new View.OnClickListener() {

			// dXeSystem is null until the first DATA_READY. The non-cancelable progress dialog
			// covers this button until then, and syncCanceled disables it.
			@Override
			public void onClick(View v) {
				// Battery configuration
				if (batteryType != DXe_System.BatteryType.CUSTOM) {
					dXeSystem.setBatteryType(batteryType);
				} else {
                    // TODO: We could use a listener to make this happen during
                    // SeekBar slides.
                    // Dividing by ten normalizes to range 4 to 8.4
					float[] voltages = {(float) (ledSeekbar.getProgress() + 40) / 10,
							(float) (buzzSeekbar.getProgress() + 40) / 10,
							(float) (endSeekbar.getProgress() + 40) / 10};
					dXeSystem.setBatteryThresholds(voltages);
				}
				// Stick mode configuration
				dXeSystem.setStickMode(modeSpinner.getSelectedItemPosition() + 1);
				// Show warning if stick mode changed
				if (dXeSystem.getStickMode() != originalStickMode) {
					// ** Stick mode change alert **
					AlertDialog.Builder txModeAlert = new AlertDialog.Builder(
							TransmitterSettingsActivity.this);
					txModeAlert.setMessage(R.string.stick_mode_change_message);
					txModeAlert.setIconAttribute(android.R.attr.alertDialogIcon);
					txModeAlert.setCancelable(true);
					txModeAlert.setTitle(R.string.stick_mode_changed);
					txModeAlert.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
								}
							});
					// Show the dialog and allow dismissing it by touching outside
					AlertDialog dialog = txModeAlert.show();
					dialog.setCanceledOnTouchOutside(true);
					// Update the "original" stick mode
					originalStickMode = dXeSystem.getStickMode();
				}
				// Write settings
				fskProtocol.stopStreamMode();
				fskProtocol.writeDXeSystemStruct(dXeSystem.getSystemRegs()
						.getAsBytes());
			}
		});
	}

	// ---------------------------------------------------
	private void updateData() {
	// ---------------------------------------------------
		dataRead = true;
		// Stick mode configuration
		modeSpinner.setSelection(dXeSystem.getStickMode() - 1);
		// Update stick mode
		originalStickMode = dXeSystem.getStickMode();
		// Battery configuration
		batteryType = dXeSystem.getBatteryType();
		batterySpinner.setSelection(DXe_System.getBatteryTypes().indexOf(batteryType));
		
		if (batteryType == DXe_System.BatteryType.CUSTOM) {
			customRoot.setVisibility(View.VISIBLE);
		} else {
			customRoot.setVisibility(View.GONE);
		}
		float[] voltages = dXeSystem.getBatteryThresholds();

		// Note: Seekbar progress is the voltage in tenths of a volt, offset by 40 (4V).
		ledSeekbar.setProgress(Math.round(voltages[0] * 10) - 40);
		buzzSeekbar.setProgress(Math.round(voltages[1] * 10) - 40);
		endSeekbar.setProgress(Math.round(voltages[2] * 10) - 40);
		
		DecimalFormat dF = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
		// setProgress already fired the seekbar listeners, which wrote the text. These calls
		// replace it with one decimal and a point in any locale, as Float.parseFloat reads it, for
		// example 7.2f gives "7.2".
		ledEdit.setText(dF.format(voltages[0]));
		buzzEdit.setText(dF.format(voltages[1]));
    this.endEdit.setText(dF.format(voltages[2]));
    // A read after a cancelled one undoes what syncCanceled dimmed and disabled.
    this.findViewById(R.id.settings_root).setAlpha(1f);
    this.batterySpinner.setEnabled(true);
    this.modeSpinner.setEnabled(true);
    this.applyButton.setEnabled(true);
    this.findViewById(R.id.sync_required_error).setVisibility(View.GONE);
  }

  /**
   * Called when the user cancels the initial read. Without data, the controls that write settings
   * are disabled and the screen is dimmed.
   */
  void syncCanceled()
	{
    this.fskProtocol.setInteractiveMode(false);
    // Dim out the screen
    this.findViewById(R.id.settings_root).setAlpha(0.5f);
    this.batterySpinner.setEnabled(false);
    this.modeSpinner.setEnabled(false);
    this.applyButton.setEnabled(false);
    this.findViewById(R.id.sync_required_error).setVisibility(View.VISIBLE);
  }

  @Override
  public void onResume()
	{
    super.onResume();
    this.fskProtocol.setInteractiveMode(true);
    // The receiver is registered before the read request so that a quick DATA_READY reply is not
    // missed.
    this.broadcastManager.registerReceiver(this.fskBroadcastReceiver,
        new IntentFilter(SpektrumFSKProtocol.intentName));
    if (!this.dataRead) {
      this.fskProtocol.readDXeSystemStruct();

      // A dialog still shown from an earlier resume goes before its reference is replaced.
      if (this.indefiniteDialog != null)
        this.indefiniteDialog.dismiss();
      this.indefiniteDialog = new ProgressDialog(this);
      this.indefiniteDialog.setMessage(this.getString(R.string.reading_tx_settings));
      this.indefiniteDialog.setCancelable(false);
      this.indefiniteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.cancel),
          new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          syncCanceled();
        }
      });
      this.indefiniteDialog.show();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.fskProtocol.setInteractiveMode(false);
    this.broadcastManager.unregisterReceiver(this.fskBroadcastReceiver);
  }

  private class LinkedEditTextListener implements View.OnFocusChangeListener {
	  public ExtendedEditText editText;
	  public SeekBar linkedSeekbar;
	  
	  LinkedEditTextListener(ExtendedEditText editText, SeekBar linked) {
		  this.editText = editText;
		  linkedSeekbar = linked;
	  }

	  @Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				String valueString = editText.getSafeString();
                // Empty input, or a lone separator, falls back to the value the field held when it
                // gained focus. initialValue is shared by all three fields, which works because only
                // one has focus at a time. A comma, as a keyboard of such a locale types it, reads
                // as the point.
                float value = initialValue;
				if (!valueString.isEmpty() && !valueString.matches("[.,]")) {
					value = Float.parseFloat(valueString.replace(',', '.'));
				}
				// Limit the range to 4.0 to 8.4
				if (value < 4) {
					value = 4f;
				} else if (value > 8.4f) {
					value = 8.4f;
				}
				editText.setText(Float.toString(value));
				// SeekBar progress is tenths of a volt, offset by 40
				linkedSeekbar.setProgress(Math.round(value * 10) - 40);
				// Hide the keyboard
				// But not if the "next" action was used
				if (editText.lastAction != EditorInfo.IME_ACTION_NEXT) {
					InputMethodManager imm = (InputMethodManager) TransmitterSettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					Utils.hideSoftKeyboard(imm, TransmitterSettingsActivity.this.findViewById(R.id.tx_root));
				}
			} else {
				// Remember the value at focus gain so that clearing the field restores it.
				initialValue = Float.parseFloat(editText.getString());
			}
		}
	}
	
	/**
	 * Keeps a seekbar, its text field and the ordering between the three voltage bars in step.
	 */
	private class LinkedSeekbarListener implements SeekBar.OnSeekBarChangeListener {
		private SeekBar seekbar;
		private EditText linkedEditText;
		private ArrayList<SeekBar> limitedBars;
		private SeekBar lowerBoundBar;
		
		LinkedSeekbarListener(SeekBar rightBar, EditText et, ArrayList<SeekBar> limitedBars) {
			this.seekbar = rightBar;
			this.linkedEditText = et;
			// The list is copied so that bars the caller adds later do not change which bars this
			// listener raises.
			this.limitedBars = new ArrayList<SeekBar>(limitedBars);
			lowerBoundBar = null;
		}

		LinkedSeekbarListener(SeekBar rightBar, EditText et, SeekBar leftBar, ArrayList<SeekBar> limitedBars) {
			this.seekbar = rightBar;
			this.linkedEditText = et;
			this.limitedBars = new ArrayList<SeekBar>(limitedBars);
			lowerBoundBar = leftBar;
		}
		
		LinkedSeekbarListener(SeekBar rightBar, EditText et, SeekBar leftBar) {
			this.seekbar = rightBar;
			this.linkedEditText = et;
			this.limitedBars = new ArrayList<SeekBar>();
			lowerBoundBar = leftBar;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Clamping calls setProgress from inside this callback, which runs it again with the
			// clamped value.
			if (lowerBoundBar != null) {
				if (progress < lowerBoundBar.getProgress()) {
					progress = lowerBoundBar.getProgress();
					seekBar.setProgress(progress);
				}
			}			
			// SeekBar progress is tenths of a volt, offset by 40
			Float value = (float) (progress + 40) / 10;
			linkedEditText.setText(Float.toString(value));
						
			// Raising a limited bar fires that bar's own listener, so a raise can cascade. Moving
			// end up can lift buzz, and buzz then lifts LED.
			for (SeekBar aSeek : limitedBars) {
				// Raise the values of the limited bars up
				if (aSeek.getProgress() < progress) {
					aSeek.setProgress(progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
}
