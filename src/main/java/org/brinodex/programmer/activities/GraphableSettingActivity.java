/*
 * Lets the user edit one kind of graph setting (exponential, dual rate, gain or differential) on
 * the application's current model, with one swipeable page per entry. The kind arrives as the
 * serializable "type" intent extra and decides the action bar title, the page count and the page
 * titles. A menu action flips a transpose flag so that pages follow the positions of the selected
 * switch instead of the model's graphs. Changing that flag, picking a switch or dismissing a
 * dialog calls notifyDataSetChanged, and since the adapter answers POSITION_NONE every page is
 * rebuilt with the new state. Models are saved on each pause.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.brinodex.programmer.models.GraphableInterface;
import org.brinodex.programmertk.R;

public class GraphableSettingActivity extends Activity implements DialogInterface.OnDismissListener {

    private GraphablePagerAdapter graphablePagerAdapter;
    /**
     * When true, the adapter counts and titles pages by the selected switch's positions rather
     * than by the model's graphs.
     */
    private boolean transpose = false;
    private GraphableInterface currentModel;
    /**
     * The switch chosen in the spinner; it stays null when the type is not switchable, and is then
     * passed unchanged to getPositionsCount and getPositionName.
     */
    private Object switchObject;
    private GraphableInterface.GraphableType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphable_setting);
        currentModel = (GraphableInterface) ((AS3XManager)getApplication()).modelCache.getCurrentModel();

        // getExtras() returns null when the intent carries no extras, so the launching code must
        // supply "type".
        type = (GraphableInterface.GraphableType) getIntent().getExtras().getSerializable("type");

        // The switch has no default, so any other type leaves the action bar title unchanged.
        switch(type){
            case EXPO:
                getActionBar().setTitle(R.string.exponential);
                break;
            case DUAL_RATE:
                getActionBar().setTitle(R.string.dual_rate);
                break;
            case GAIN:
                getActionBar().setTitle(R.string.gain_priority);
                break;
            case DIFFERENTIAL:
                getActionBar().setTitle(R.string.differential);
                break;
        }

        ViewPager pager = (ViewPager)findViewById(R.id.graphable_pager);
        graphablePagerAdapter = new GraphablePagerAdapter(getFragmentManager());
        pager.setAdapter(graphablePagerAdapter);

        Spinner switchSpinner = (Spinner)findViewById(R.id.switch_spinner);

        // Final copy so the anonymous listener below can capture it.
        final GraphableInterface modelInterface = currentModel;
        if(modelInterface.isGraphableSwitchable(type)) {
            ArrayAdapter switchAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, modelInterface.getSwitchList());
            switchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            switchSpinner.setAdapter(switchAdapter);
            switchObject = modelInterface.getGraphableSwitch(type);
            switchSpinner.setSelection(modelInterface.getSwitchList().indexOf(switchObject));

            switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner also reports the initial selection set above, so the stored switch
                    // is written back once at startup.
                    switchObject = parent.getItemAtPosition(position);
                    modelInterface.setGraphableSwitch(type, switchObject);
                    // When transposed, the page count and titles depend on switchObject, so the
                    // pages are rebuilt.
                    graphablePagerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else{
            LinearLayout layout = (LinearLayout)findViewById(R.id.switch_root);
            // Hides the whole switch row; switchObject keeps its null value.
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        ((AS3XManager)getApplication()).saveModels();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Rebuilds the pages after a dialog closes so that edits made in it show up.
        graphablePagerAdapter.notifyDataSetChanged();
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.axis_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.action_switch_mode:
                // Toggles between pages per graph and pages per switch position.
                transpose = !transpose;
                graphablePagerAdapter.notifyDataSetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    private class GraphablePagerAdapter extends FragmentStatePagerAdapter{

        public GraphablePagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the current flag with its index, so after a toggle the same
            // index refers to a different entry.
            return GraphableSettingFragment.newInstance(transpose, position, type);
        }

        // Recreate every page whenever the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Differential always has one page, whatever the transpose flag says.
            if(type == GraphableInterface.GraphableType.DIFFERENTIAL)
                return 1;
            if(transpose)
                return currentModel.getPositionsCount(switchObject);
            else
                return currentModel.getGraphableCount(type);
        }

        public CharSequence getPageTitle(int i){
            // Matches getCount: differential titles come from getGraphableName even when
            // transposed.
            if(transpose && type != GraphableInterface.GraphableType.DIFFERENTIAL)
                return currentModel.getPositionName(i, switchObject);
            else
                return currentModel.getGraphableName(i);
        }

    }
}
