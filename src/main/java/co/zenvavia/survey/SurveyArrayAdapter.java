/*
 * Builds one list row per Survey: it colours the row by the survey's status code, writes a
 * three-line bilingual label and shows a lock icon for status "L". The owning activity passes in
 * the same ArrayList it later fills in place. getView therefore always reads the current list, and
 * calling notifyDataSetChanged on the adapter is enough to redraw it. The colour resource ids come
 * from the activity's theme.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SurveyArrayAdapter extends ArrayAdapter<Survey> {

    private final Activity activityContext;
    /**
     * The same list object is given to the superclass, and getView indexes it by position, so
     * callers must change this list rather than replace it.
     */
    private final ArrayList<Survey> surveys;
    private final int colorPrimaryResourceId;
    private final int colorPrimaryDarkResourceId;
    private final int colorBackgroundFloatingResourceId;
    private final int colorAccentResourceId;
    private final int colorControlNormalResourceId;
    private final int colorHintTextResourceId;

    public SurveyArrayAdapter(Activity context, ArrayList<Survey> surveys, int colorPrimaryResourceId, int colorPrimaryDarkResourceId, int colorBackgroundFloatingResourceId, int colorAccentResourceId, int colorControlNormalResourceId, int colorHintTextResourceId) {
        super(context, R.layout.row_survey, surveys);
        this.activityContext = context;
        this.surveys = surveys;
        this.colorPrimaryResourceId = colorPrimaryResourceId;
        this.colorPrimaryDarkResourceId = colorPrimaryDarkResourceId;
        this.colorBackgroundFloatingResourceId = colorBackgroundFloatingResourceId;
        this.colorAccentResourceId = colorAccentResourceId;
        this.colorControlNormalResourceId = colorControlNormalResourceId;
        this.colorHintTextResourceId = colorHintTextResourceId;
    }

    /**
     * Inflates a new row on every call and returns that row in place of the view passed in.
     */
    public View getView(int position, View view, ViewGroup parent) {

        String surveyId = surveys.get(position).getSurveyId();
        String foodGrainName = surveys.get(position).getFoodGrainName();
        String foodGrainNameHi = surveys.get(position).getFoodGrainNameHi();
        String surveyType = surveys.get(position).getSurveyType();
        String startDatetimeDisplay = surveys.get(position).getStartDatetimeDisplay();
        String submissionDatetimeDisplay = surveys.get(position).getSubmissionDatetimeDisplay();
        String completionDatetimeDisplay = surveys.get(position).getCompletionDatetimeDisplay();
        String surveyStatusCode = surveys.get(position).getSurveyStatusCode();
        String textViewLabel;

        LayoutInflater layoutInflater = activityContext.getLayoutInflater();
        view = layoutInflater.inflate(R.layout.row_survey, null, true);

        TextView textView_surveyDesc = view.findViewById(R.id.survey_textView_surveyDesc);
        ImageView imageView_locked = view.findViewById(R.id.survey_imageView_locked);

        // The status picks the background: "U" primary, "C" accent, "I" the item drawable with
        // primary-coloured text, and any other code, "L" included, the alert drawable.
        if (surveyStatusCode.equals("U")) {
            view.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        } else if (surveyStatusCode.equals("C")) {
            view.setBackgroundResource(GenericUtils.getButtonAccentDrawable());
        } else if (surveyStatusCode.equals("I")) {
            view.setBackgroundResource(GenericUtils.getButtonItemDrawable());
            textView_surveyDesc.setTextColor(activityContext.getResources().getColor(colorPrimaryResourceId));
        } else {
            view.setBackgroundResource(GenericUtils.getButtonAlertDrawable());
        }

        // An empty type counts as "G", so only a non-empty type other than "G" gets the
        // procurement-centre label.
        if (surveyType.equals("") || surveyType.equals("G")) {
            textViewLabel = String.format("%s / %s", activityContext.getString(R.string.generic_godown), activityContext.getString(R.string.generic_godown_hi));
        } else {
            textViewLabel = String.format("%s / %s", activityContext.getString(R.string.generic_procurementCenter), activityContext.getString(R.string.generic_procurementCenter_hi));
        }
        // surveyId must parse as a decimal int, or parseInt throws NumberFormatException. It is
        // zero-padded to six digits, so "42" becomes "SD000042", while "1234567" keeps all seven
        // digits.
        String surveyNumber = String.format("SD%06d", Integer.parseInt(surveyId));
        if (!foodGrainNameHi.equals("")) {
            foodGrainName = String.format("%s / %s", foodGrainName, foodGrainNameHi);
        }

        String surveyDesc;

        // The latest stage wins: a completion time hides any submission time, and the start time
        // is used only when both are empty.
        if (!completionDatetimeDisplay.equals("")) {
            surveyDesc = activityContext.getString(R.string.generic_completed_specifier, completionDatetimeDisplay);
        } else if (!submissionDatetimeDisplay.equals("")) {
            surveyDesc = activityContext.getString(R.string.generic_submitted_specifier, submissionDatetimeDisplay);
        } else {
            surveyDesc = activityContext.getString(R.string.generic_started_specifier, startDatetimeDisplay);
        }

        // Three lines joined by the platform separator, for example the godown label, then "Wheat
        // / Gehun - SD000042", then the stage text.
        textViewLabel = String.format("%s%s%s - %s%s%s", textViewLabel, System.getProperty("line.separator"), foodGrainName, surveyNumber, System.getProperty("line.separator"), surveyDesc);
        textView_surveyDesc.setText(textViewLabel);

        // INVISIBLE rather than GONE keeps the icon's space, so locked and unlocked rows keep the
        // same layout.
        if (surveyStatusCode.equals("L")) {
            imageView_locked.setVisibility(View.VISIBLE);
        } else {
            imageView_locked.setVisibility(View.INVISIBLE);
        }
        return view;
    }

}
