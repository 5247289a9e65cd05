/*
 * Lets the user pick a wing type and a tail type for the current model with two swipeable pagers,
 * and flags pairs whose combined channel count exceeds what the model can drive. Static
 * WingTailtype records link each enum value to a label string, a picture and a channel count, and
 * the two lookup maps let the pager adapters build pages from the model's supported lists. The
 * wing pager's selection decides which tail list the tail pager shows: choosing an elevon wing
 * swaps in the elevon tail adapter and resets the tail to that list's first entry. Each selection
 * change calls validatePlaneConfiguraton, which tints the pages and sets invalidConfig. Leaving
 * the screen writes the chosen pair to the model, after a setup dialog for models that are not
 * DXe.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;

import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.WingTypeInterface;
import org.brinodex.programmer.models.WingTypeInterface.TAILTYPE;
import org.brinodex.programmer.models.WingTypeInterface.WINGTYPE;
import org.brinodex.programmertk.R;

public class WingtypeActivity extends Activity {

    // Enum to KeyValue pairs
    static WingTailtype wing_normal = new WingTailtype(WINGTYPE.ACRO_STANDARD, R.string.wingtype_normal, R.drawable.wingtype_normal, 1);
    /**
     * The last constructor argument is the channel count that validatePlaneConfiguraton adds up,
     * for example 1 for the standard wing and 2 for dual ailerons.
     */
    static WingTailtype wing_dualAileron = new WingTailtype(WINGTYPE.ACRO_DUAL_AIL, R.string.wingtype_dual_aileron, R.drawable.wingtype_dual_aileron, 2);
    static WingTailtype wing_flaperon = new WingTailtype(WINGTYPE.ACRO_FLAPERON, R.string.wingtype_flaperon, R.drawable.wingtype_flaperon, 2);
    static WingTailtype wing_1ail_1flap = new WingTailtype(WINGTYPE.ACRO_1_AIL_1_FLAP, R.string.wingtype_1ail_1flap, R.drawable.wingtype_1ail_1flap, 2);
    static WingTailtype wing_1ail_2flap = new WingTailtype(WINGTYPE.ACRO_1_AIL_2_FLAP, R.string.wingtype_1ail_2flap, R.drawable.wingtype_1ail_2flap, 3);
    static WingTailtype wing_2ail_1flap = new WingTailtype(WINGTYPE.ACRO_2_AIL_1_FLAP, R.string.wingtype_2ail_1flap, R.drawable.wingtype_2ail_1flap, 3);
    static WingTailtype wing_2ail_2flap = new WingTailtype(WINGTYPE.ACRO_2_AIL_2_FLAP, R.string.wingtype_2ail_2flap, R.drawable.wingtype_2ail_2flap, 4);
    static WingTailtype wing_elevon = new WingTailtype(WINGTYPE.ACRO_ELEVON, R.string.wingtype_elevon, R.drawable.wingtype_elevon, 2);
    /**
     * Shares the elevon picture but has its own label, so the two elevon variants look alike and
     * differ only in text.
     */
    static WingTailtype wing_elevon_b = new WingTailtype(WINGTYPE.ACRO_ELEVON_B, R.string.wingtype_elevon_b, R.drawable.wingtype_elevon, 2);
    static WingTailtype wing_quadAileron = new WingTailtype(WINGTYPE.ACRO_FOUR_AIL, R.string.wingtype_4aileron, R.drawable.wingtype_4aileron, 4);

    /**
     * Tail records, whose channel counts are added to the selected wing's count when the pair is
     * checked.
     */
    static WingTailtype tail_normal = new WingTailtype(TAILTYPE.ACRO_NORMAL, R.string.tailtype_normal, R.drawable.tailtype_normal, 2);
    static WingTailtype tail_dualElev = new WingTailtype(TAILTYPE.ACRO_DUAL_ELE, R.string.tailtype_dual_elevator, R.drawable.tailtype_dual_elevator, 3);
    static WingTailtype tail_dualRudd = new WingTailtype(TAILTYPE.ACRO_DUAL_RUD, R.string.tailtype_dual_rudder, R.drawable.tailtype_dual_rudder, 3);
    static WingTailtype tail_dualElevRudd = new WingTailtype(TAILTYPE.ACRO_DUAL_RUD_ELE, R.string.tailtype_dual_rudder_elevator, R.drawable.tailtype_dual_rudder_elevator, 4);
    static WingTailtype tail_vtail = new WingTailtype(TAILTYPE.ACRO_V_TAIL_A, R.string.tailtype_vtail, R.drawable.tailtype_vtail, 2);

    /**
     * These tails are offered only while an elevon wing is selected, and their counts cover only
     * rudder outputs, from 0 to 2.
     */
    static WingTailtype elevonTail_noRudd = new WingTailtype(TAILTYPE.ACRO_ELEVON_NORUDDER, R.string.tailtype_no_rudder, R.drawable.tailtype_elevon_no_rudder, 0);
    static WingTailtype elevonTail_rudd = new WingTailtype(TAILTYPE.ACRO_ELEVON_RUDDER, R.string.tailtype_rudder, R.drawable.tailtype_elevon_rudder, 1);
    static WingTailtype elevonTail_dualRudd = new WingTailtype(TAILTYPE.ACRO_ELEVON_DUALRUDDER, R.string.tailtype_dual_rudder, R.drawable.tailtype_elevon_dual_rudder, 2);

    /**
     * Enum-to-record lookups used by both adapters and by the validator; a supported type with no
     * entry here gives null, and reading its fields then throws.
     */
    private static final HashMap<WINGTYPE, WingTailtype> wingTypeMap = new HashMap<WINGTYPE, WingTailtype>();
    private static final HashMap<TAILTYPE, WingTailtype> tailTypeMap = new HashMap<TAILTYPE, WingTailtype>();

    static {
        // Every value a model can report as supported must be registered in these maps.
        wingTypeMap.put(WINGTYPE.ACRO_STANDARD, wing_normal);
        wingTypeMap.put(WINGTYPE.ACRO_DUAL_AIL, wing_dualAileron);
        wingTypeMap.put(WINGTYPE.ACRO_FLAPERON, wing_flaperon);
        wingTypeMap.put(WINGTYPE.ACRO_1_AIL_1_FLAP, wing_1ail_1flap);
        wingTypeMap.put(WINGTYPE.ACRO_1_AIL_2_FLAP, wing_1ail_2flap);
        wingTypeMap.put(WINGTYPE.ACRO_2_AIL_1_FLAP, wing_2ail_1flap);
        wingTypeMap.put(WINGTYPE.ACRO_2_AIL_2_FLAP, wing_2ail_2flap);
        wingTypeMap.put(WINGTYPE.ACRO_FOUR_AIL, wing_quadAileron);
        wingTypeMap.put(WINGTYPE.ACRO_ELEVON, wing_elevon);
        wingTypeMap.put(WINGTYPE.ACRO_ELEVON_B, wing_elevon_b);

        tailTypeMap.put(TAILTYPE.ACRO_NORMAL, tail_normal);
        tailTypeMap.put(TAILTYPE.ACRO_DUAL_ELE, tail_dualElev);
        tailTypeMap.put(TAILTYPE.ACRO_DUAL_RUD, tail_dualRudd);
        tailTypeMap.put(TAILTYPE.ACRO_DUAL_RUD_ELE, tail_dualElevRudd);
        tailTypeMap.put(TAILTYPE.ACRO_V_TAIL_A, tail_vtail);
        tailTypeMap.put(TAILTYPE.ACRO_ELEVON_NORUDDER, elevonTail_noRudd);
        tailTypeMap.put(TAILTYPE.ACRO_ELEVON_RUDDER, elevonTail_rudd);
        tailTypeMap.put(TAILTYPE.ACRO_ELEVON_DUALRUDDER, elevonTail_dualRudd);
    }


    /**
     * Taken from the application's model cache; the code also casts it to Model, so the cached
     * model must be of both types.
     */
    public WingTypeInterface currentModel;

    private ViewPager wingTypePager, tailTypePager;
    /**
     * Page position in each pager equals the index into the list backing it.
     */
    ArrayList<WINGTYPE> supportedWingtypes;
    ArrayList<TAILTYPE> supportedTailTypes;
    /**
     * Stays null unless the model supports one of the two elevon wing types.
     */
    ArrayList<TAILTYPE> supportedElevonTailTypes;
    private WingTypePagerAdapter wingTypeAdapter;
    private TailTypePagerAdapter tailTypeAdapter, elevonTailTypeAdapter;
    /**
     * wingType and tailType hold the selection on screen, which reaches the model only through
     * setModelWingtype; previousWingtype lets the wing listener notice when the user leaves an
     * elevon wing.
     */
    private WINGTYPE wingType, previousWingtype;
    private TAILTYPE tailType;
    /**
     * Written by validatePlaneConfiguraton and read by showExitDialog to block leaving with an
     * over-budget pair.
     */
    private boolean invalidConfig = false;

    private static class WingTailtype {

        public Enum type;
        public int textResource, imgResource, channelCount;

        public WingTailtype(Enum type, int textRes, int imgRes, int channelCount) {
            this.type = type;
            this.textResource = textRes;
            this.imgResource = imgRes;
            this.channelCount = channelCount;
        }

        @Override
        public boolean equals(Object o) {
            // Enum constants are singletons, so comparing type by identity is the same as
            // comparing by value.
            return o != null && o instanceof WingTailtype && this.type == ((WingTailtype) o).type;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(type);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wingtype);

        currentModel = (WingTypeInterface) ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        supportedWingtypes = currentModel.getSupportedWingTypes();
        supportedTailTypes = currentModel.getSupportedTailTypes();
        // The elevon tail list is fetched only when an elevon wing can be chosen at all.
        if (supportedWingtypes.contains(WINGTYPE.ACRO_ELEVON) || supportedWingtypes.contains(WINGTYPE.ACRO_ELEVON_B)) {
            supportedElevonTailTypes = currentModel.getSupportedElevonTailTypes();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        wingType = currentModel.getWingType();
        tailType = currentModel.getTailType();

        wingTypeAdapter = new WingTypePagerAdapter(supportedWingtypes);
        wingTypePager = (ViewPager) findViewById(R.id.wingtype_pager);
        wingTypePager.setAdapter(wingTypeAdapter);
        wingTypePager.setCurrentItem(supportedWingtypes.indexOf(wingType));

        tailTypeAdapter = new TailTypePagerAdapter(supportedTailTypes);
        tailTypePager = (ViewPager) findViewById(R.id.tailtype_pager);
        // Built in every case, but attached only when an elevon wing is selected, which is also
        // the only case where its list was fetched.
        elevonTailTypeAdapter = new TailTypePagerAdapter(supportedElevonTailTypes);
        if (wingType == WINGTYPE.ACRO_ELEVON || wingType == WINGTYPE.ACRO_ELEVON_B) {
            // previousWingtype is set only here, so it is null for a non-elevon start and the
            // first wing change does not swap the tail adapter.
            previousWingtype = wingType;
            tailTypePager.setAdapter(elevonTailTypeAdapter);
            tailTypePager.setCurrentItem(supportedElevonTailTypes.indexOf(tailType));
        } else {
            tailTypePager.setAdapter(tailTypeAdapter);
            tailTypePager.setCurrentItem(supportedTailTypes.indexOf(tailType));
        }

        // If the pagers have not yet created their pages, findViewWithTag returns null and the
        // check changes nothing, which is why it runs again in onResume and on the first scroll.
        validatePlaneConfiguraton();

        wingTypePager.setOnPageChangeListener(new OnPageChangeListener() {
            // Checks configuration validity on first page scroll
            boolean once = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs the check once, at the first scroll, when the pages exist; later checks
                // come from onPageSelected.
                if (once) {
                    once = false;
                    validatePlaneConfiguraton();
                }
            }

            @Override
            public void onPageSelected(int position) {
                wingType = supportedWingtypes.get(position);
                // Swiping from standard to elevon attaches the elevon tail adapter and picks its
                // first tail. Going from elevon back to a normal wing restores the normal adapter
                // with its first tail. Moving between two non-elevon wings keeps the current tail.
                if (wingType == WINGTYPE.ACRO_ELEVON || wingType == WINGTYPE.ACRO_ELEVON_B) {
                    tailTypePager.setAdapter(elevonTailTypeAdapter);
                    tailType = supportedElevonTailTypes.get(0);
                    tailTypePager.setCurrentItem(supportedElevonTailTypes.indexOf(tailType));
                } else if (previousWingtype == WINGTYPE.ACRO_ELEVON || previousWingtype == WINGTYPE.ACRO_ELEVON_B) {
                    tailTypePager.setAdapter(tailTypeAdapter);
                    tailType = supportedTailTypes.get(0);
                    tailTypePager.setCurrentItem(supportedTailTypes.indexOf(tailType));
                }
                // Updated after the branch so the next selection can tell whether it is leaving an
                // elevon wing.
                previousWingtype = wingType;
                validatePlaneConfiguraton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tailTypePager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes whichever list currently backs the tail pager, and the same
                // elevon test that chose the adapter picks that list.
                if (wingType == WINGTYPE.ACRO_ELEVON || wingType == WINGTYPE.ACRO_ELEVON_B) {
                    tailType = supportedElevonTailTypes.get(position);
                } else {
                    tailType = supportedTailTypes.get(position);
                }
                validatePlaneConfiguraton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        validatePlaneConfiguraton();
    }

    @Override
    public void onPause() {
        // The pause saves the models but does not call setModelWingtype, so a selection that was
        // never confirmed is not part of what is saved.
        super.onPause();
        ((AS3XManager) getApplication()).saveModels();
    }

    @Override
    public void onBackPressed() {
        // DXe models skip the setup dialog and commit the selection at once; other models leave
        // only through the dialog.
        if (((Model) currentModel).getType() != Model.ModelType.DXe) {
            showExitDialog(true);
        } else {
            setModelWingtype();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // For models that are not DXe, handled becomes true and the dialog decides whether
                // to navigate. A DXe model commits the selection and falls through, so the
                // superclass handles the Up press.
                if (((Model) currentModel).getType() != Model.ModelType.DXe) {
                    showExitDialog(false);
                    handled = true;
                } else {
                    setModelWingtype();
                }
                // Fall through

            default:
                if (handled == false) {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }

        return handled;
    }

    private void showExitDialog(final boolean fromBackButton) {

        // With an over-budget pair, only an alert is shown; its OK button has no listener, so the
        // model is not updated and the activity stays open.
        if (invalidConfig) {
            AlertDialog.Builder invalidConfigAlert = new AlertDialog.Builder(this);
            invalidConfigAlert.setIconAttribute(android.R.attr.alertDialogIcon);
            invalidConfigAlert.setMessage(R.string.invalid_wing_tail_alert_text);
            invalidConfigAlert.setTitle(R.string.invalid_wing_tail_alert_title);
            invalidConfigAlert.setCancelable(true);
            invalidConfigAlert.setPositiveButton(getString(R.string.okay), null);
            Dialog invalidConfigAlertDialog = invalidConfigAlert.show();
            invalidConfigAlertDialog.setCanceledOnTouchOutside(true);
        } else {
            int alertMessage;
            // Picks the setup message by flap count. For example, ACRO_2_AIL_2_FLAP gets the
            // two-flap text, flaperon counts as one flap, and elevon or plain aileron wings get
            // the normal text.
            if (wingType == WINGTYPE.ACRO_1_AIL_1_FLAP || wingType == WINGTYPE.ACRO_2_AIL_1_FLAP || wingType == WINGTYPE.ACRO_FLAPERON) {
                alertMessage = R.string.alert_transmitter_setup_1_flap;
            } else if (wingType == WINGTYPE.ACRO_1_AIL_2_FLAP || wingType == WINGTYPE.ACRO_2_AIL_2_FLAP) {
                alertMessage = R.string.alert_transmitter_setup_2_flap;
            } else {
                alertMessage = R.string.alert_transmitter_setup_normal;
            }
            AlertDialog.Builder transmitterSetupAlert = new AlertDialog.Builder(this);
            transmitterSetupAlert.setMessage(alertMessage);
            transmitterSetupAlert.setCancelable(true);
            transmitterSetupAlert.setTitle(R.string.alert_transmitter_setup_title);
            transmitterSetupAlert.setPositiveButton(R.string.okay,
                    new DialogInterface.OnClickListener() {
                        // Only OK commits and leaves; cancelling or touching outside closes the
                        // dialog with the selection still uncommitted.
                        public void onClick(DialogInterface dialog, int id) {
                            setModelWingtype();
                            // Back simply finishes the activity, while Up navigates to the parent
                            // activity.
                            if (fromBackButton) {
                                finish();
                            } else {
                                NavUtils.navigateUpFromSameTask(WingtypeActivity.this);
                            }
                        }
                    });
            Dialog transmitterSetupAlertDialog = transmitterSetupAlert.show();
            transmitterSetupAlertDialog.setCanceledOnTouchOutside(true);
        }
    }


    /**
     * Writes both choices together, so the model never gets a wing without its matching tail.
     */
    void setModelWingtype() {
        currentModel.setWingTailType(wingType, tailType);
    }

    /**
     * Each page object is its own view, so isViewFromObject compares identity and destroyItem
     * removes that view from the pager.
     */
    private class GenericPagerAdapter extends PagerAdapter {
        /**
         * Raw list of enum values; each subclass looks up its records through its own map.
         */
        ArrayList pagerContents;

        public GenericPagerAdapter(ArrayList contents) {
            pagerContents = contents;
        }

        @Override
        public int getCount() {
            return pagerContents.size();
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    private class WingTypePagerAdapter extends GenericPagerAdapter {

        public WingTypePagerAdapter(
                ArrayList<WINGTYPE> wingTypes) {
            super(wingTypes);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Maps position to an enum value, then to its record for the label and picture.
            WingTailtype wingType = wingTypeMap.get(pagerContents.get(position));
            // Inflated without a parent and then added to the collection explicitly below.
            View pageLayout = getLayoutInflater().inflate(R.layout.pager_wingtype_top, null);
            TextView wingtypeLabel = ((TextView) pageLayout.findViewById(R.id.wingtype_name));
            wingtypeLabel.setText(getString(R.string.wing) + " " + getString(wingType.textResource));
            ImageView wingtypeImage = (ImageView) pageLayout.findViewById(R.id.wingtype_image);
            wingtypeImage.setImageResource(wingType.imgResource);
            // The tag lets validatePlaneConfiguraton find a page by list index; the third page,
            // for example, is tagged wingType2.
            pageLayout.setTag("wingType" + position);
            collection.addView(pageLayout);
            return pageLayout;
        }

    }

    private class TailTypePagerAdapter extends GenericPagerAdapter {

        public TailTypePagerAdapter(
                ArrayList<TAILTYPE> tailTypes) {
            super(tailTypes);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            WingTailtype tailType = tailTypeMap.get(pagerContents.get(position));
            View pageLayout = getLayoutInflater().inflate(R.layout.pager_wingtype_bottom, null);
            TextView tailtypeLabel = ((TextView) pageLayout.findViewById(R.id.tailtype_name));
            tailtypeLabel.setText(getString(R.string.tail) + " " + getString(tailType.textResource));
            ImageView tailtypeImage = (ImageView) pageLayout.findViewById(R.id.tailtype_image);
            tailtypeImage.setImageResource(tailType.imgResource);
            // Both tail adapters use the same tag prefix, so a tag index always refers to the list
            // currently attached to the tail pager.
            pageLayout.setTag("tailType" + position);
            collection.addView(pageLayout);
            return pageLayout;
        }

    }

    private void validatePlaneConfiguraton() {
        // Each lookup assumes the current selection has a map entry.
        int wingChannels = wingTypeMap.get(wingType).channelCount;
        int tailChannels = tailTypeMap.get(tailType).channelCount;
        View wingPage, tailPage;
        if (wingType == WINGTYPE.ACRO_ELEVON || wingType == WINGTYPE.ACRO_ELEVON_B) {
            // The index comes from the same list that backs the tail pager, so it matches the tag
            // set in instantiateItem.
            tailPage = tailTypePager.findViewWithTag("tailType" + supportedElevonTailTypes.indexOf(tailType));
        } else {
            tailPage = tailTypePager.findViewWithTag("tailType" + supportedTailTypes.indexOf(tailType));
        }
        wingPage = wingTypePager.findViewWithTag("wingType" + supportedWingtypes.indexOf(wingType));
        // If either page is missing, the views and invalidConfig keep their previous state.
        if (wingPage != null && tailPage != null) {
            // One output is held back, so the sum must not exceed outputs minus one. With 6
            // outputs the limit is 5: two ailerons plus two flaps (4) with dual elevators (3)
            // gives 7 and fails, while the standard wing (1) with a normal tail (2) gives 3 and
            // passes.
            if((wingChannels + tailChannels) > (((Model) currentModel).getNumOutputs() - 1)) {
                wingPage.findViewById(R.id.wingtype_image).setAlpha((float) 0.5);
                wingPage.findViewById(R.id.wingtype_name).setBackgroundColor(Color.RED);
                tailPage.findViewById(R.id.tailtype_image).setAlpha((float) 0.5);
                tailPage.findViewById(R.id.tailtype_name).setBackgroundColor(Color.RED);
                // Fades the error banner in over 200 ms, while both pages are dimmed and their
                // labels turn red.
                findViewById(R.id.wingtype_config_error).animate().alpha(1).setDuration(200);
                invalidConfig = true;
            } else {
                // Restores full opacity and black labels and fades the banner out, undoing an
                // earlier invalid state.
                wingPage.findViewById(R.id.wingtype_image).setAlpha((float) 1.0);
                wingPage.findViewById(R.id.wingtype_name).setBackgroundColor(Color.BLACK);
                tailPage.findViewById(R.id.tailtype_image).setAlpha((float) 1.0);
                tailPage.findViewById(R.id.tailtype_name).setBackgroundColor(Color.BLACK);
                findViewById(R.id.wingtype_config_error).animate().alpha(0).setDuration(200);
                invalidConfig = false;
            }
        }
    }
}
