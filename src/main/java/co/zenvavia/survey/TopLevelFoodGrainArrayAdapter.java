/*
 * Renders each FoodGrain as a list row whose label shows the English name, plus the Hindi name
 * when one is present, and whose background reflects eligibility and selection. The constructor
 * hands the same list to ArrayAdapter and keeps it for getView, which reads it by position. Row
 * taps are sent back to the parent ListView so its item-click handling sees them.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TopLevelFoodGrainArrayAdapter extends ArrayAdapter<FoodGrain> {
    private final Activity activityContext;
    /**
     * Same list object given to the superclass; getView indexes it directly, so position must be
     * below its size.
     */
    private final ArrayList<FoodGrain> foodGrains;
    private final int colorPrimaryResourceId;
    private final int colorPrimaryDarkResourceId;
    private final int colorBackgroundFloatingResourceId;
    private final int colorAccentResourceId;
    private final int colorControlNormalResourceId;
    private final int colorHintTextResourceId;

    public TopLevelFoodGrainArrayAdapter(
            Activity contextActivity,
            ArrayList<FoodGrain> foodGrains,
            int colorPrimaryResourceId,
            int colorPrimaryDarkResourceId,
            int colorBackgroundFloatingResourceId,
            int colorAccentResourceId,
            int colorControlNormalResourceId,
            int colorHintTextResourceId) {
        // Layout id passed to the superclass; getView inflates this same layout itself.
        super(contextActivity, R.layout.row_food_grain, foodGrains);
        this.activityContext = contextActivity;
        this.foodGrains = foodGrains;
        this.colorPrimaryResourceId = colorPrimaryResourceId;
        this.colorPrimaryDarkResourceId = colorPrimaryDarkResourceId;
        this.colorBackgroundFloatingResourceId = colorBackgroundFloatingResourceId;
        this.colorAccentResourceId = colorAccentResourceId;
        this.colorControlNormalResourceId = colorControlNormalResourceId;
        this.colorHintTextResourceId = colorHintTextResourceId;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final String foodGrainName = foodGrains.get(position).getFoodGrainName();
        final String foodGrainNameHi = foodGrains.get(position).getFoodGrainNameHi();
        // These Boolean values are unboxed in the if tests below, so a null flag throws
        // NullPointerException.
        final Boolean surveyEligible = foodGrains.get(position).getSurveyEligible();
        final Boolean selected = foodGrains.get(position).getSelected();

        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on every call; the recycled view argument is never reused.
        View rowView = inflater.inflate(R.layout.row_food_grain, null, true);

        TextView foodGrainDesc = rowView.findViewById(R.id.foodGrain_textView_foodGrainDesc);
        String foodGrainDescText = foodGrainName;
        // Example: "Rice" with Hindi name "Chawal" gives "Rice / Chawal"; an empty Hindi name
        // leaves just "Rice".
        if (!foodGrainNameHi.equals("")) {
            foodGrainDescText = String.format("%s / %s", foodGrainName, foodGrainNameHi);
        }

        foodGrainDesc.setText(foodGrainDescText);
        // Ineligible rows get hint colour and the disabled drawable whatever their selected flag;
        // eligible rows keep the default text colour.
        if (!surveyEligible) {
            foodGrainDesc.setTextColor(activityContext.getResources().getColor(colorHintTextResourceId));
            foodGrainDesc.setBackgroundResource(GenericUtils.getButtonDisabledDrawable());
        }
        else {
            if (selected) {
                foodGrainDesc.setBackgroundResource(GenericUtils.getButtonAccentDrawable());
            }
            else {
                foodGrainDesc.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            }
        }
        // Forwards the tap with id 0 so the ListView's item-click listener handles it; the cast
        // requires parent to be a ListView.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, 0);
            }
        });

        return rowView;
    }
}
