/*
 * Draws each FoodGrain in a list shared with its caller as one row, showing the English name, plus
 * " / " and the Hindi name when that is non-empty, and shading it by survey eligibility and
 * selection. The caller keeps the same list instance, changes the selected flags in it and then
 * calls notifyDataSetChanged, so rows are rebuilt from those flags. Each row click is handed back
 * to the ListView as an item click, so the list's item listener does the selecting.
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

public class OtherFoodGrainArrayAdapter extends ArrayAdapter<FoodGrain> {
    private final Activity activityContext;
    /**
     * This is the same object given to the superclass, and getView reads it directly, so callers
     * must change this list in place rather than swap it, and then notify.
     */
    private final ArrayList<FoodGrain> foodGrains;

    private final int colorPrimaryResourceId;
    private final int colorPrimaryDarkResourceId;
    private final int colorAccentResourceId;
    private final int colorBackgroundFloatingResourceId;
    private final int colorControlNormalResourceId;
    private final int colorHintTextResourceId;

    /**
     * Callers must pass the color ids in this parameter order, in which background-floating comes
     * before accent, unlike the field order.
     */
    public OtherFoodGrainArrayAdapter(Activity context,
                                      ArrayList<FoodGrain> foodGrains,
                                      int colorPrimaryResourceId,
                                      int colorPrimaryDarkResourceId,
                                      int colorBackgroundFloatingResourceId,
                                      int colorAccentResourceId,
                                      int colorControlNormalResourceId,
                                      int colorHintTextResourceId) {
        super(context, R.layout.row_food_grain, foodGrains);
        this.activityContext = context;
        this.foodGrains = foodGrains;

        this.colorPrimaryResourceId = colorPrimaryResourceId;
        this.colorPrimaryDarkResourceId = colorPrimaryDarkResourceId;
        this.colorBackgroundFloatingResourceId = colorBackgroundFloatingResourceId;
        this.colorAccentResourceId = colorAccentResourceId;
        this.colorControlNormalResourceId = colorControlNormalResourceId;
        this.colorHintTextResourceId = colorHintTextResourceId;
    } // End of Constructor

    @Override
    public View getView(int indexPosition, View view, ViewGroup parent) {
        // Get the individual elements for this row
        String foodGrainName = foodGrains.get(indexPosition).getFoodGrainName();
        String foodGrainNameHi = foodGrains.get(indexPosition).getFoodGrainNameHi();
        Boolean surveyEligibility = foodGrains.get(indexPosition).getSurveyEligible();
        Boolean isSelected = foodGrains.get(indexPosition).getSelected();

        LayoutInflater layoutInflater = activityContext.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is not reused, so no colors or
        // listener carry over from another position.
        View rowView = layoutInflater.inflate(R.layout.row_food_grain, null, true);

        TextView textView_foodGrainDesc = rowView.findViewById(R.id.foodGrain_textView_foodGrainDesc);
        // Below is a trick to manage the descriptions in English and Hindi
        if (foodGrainNameHi.equals("")) {
            textView_foodGrainDesc.setText(foodGrainName);
        } else {
            textView_foodGrainDesc.setText(String.format("%s / %s", foodGrainName, foodGrainNameHi));
        } // End of parameter for Hindi food grain name was specified
        // Ineligibility is checked before selection, so an ineligible grain gets the disabled look
        // even if its selected flag is set.
        if (! surveyEligibility) {
            textView_foodGrainDesc.setTextColor(activityContext.getResources().getColor(colorHintTextResourceId));
            textView_foodGrainDesc.setBackgroundResource(GenericUtils.getButtonDisabledDrawable());
        } else if (isSelected) {
            textView_foodGrainDesc.setBackgroundResource(GenericUtils.getButtonAlertDrawable());
        } else {
            textView_foodGrainDesc.setBackgroundResource(GenericUtils.getButtonItemDrawable());
        } // End of else apply button item drawable
        // Notice that we are setting the listener to the outer most XML container
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, indexPosition, 0);
            }
        });
        return rowView;
    } // End of method getView()
} // End of Class OtherFoodGrainArrayAdapter
