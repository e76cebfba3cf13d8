/*
 * Holds one food grain record: an ID, two names and two Boolean flags for survey eligibility and
 * selection, each with a plain getter and setter.
 */
package co.zenvavia.survey;

public class FoodGrain {
	String foodGrainId, foodGrainName, foodGrainNameHi;
	/**
	 * The flags are boxed Booleans, so they hold null if the constructor or a setter receives
	 * null, and unboxing such a value throws NullPointerException.
	 */
	Boolean isSurveyEligible, isSelected;

	/**
	 * Stores each argument as given, with no checks.
	 */
	public FoodGrain(String foodGrainId, String foodGrainName, String foodGrainNameHi, Boolean isSurveyEligible, Boolean isSelected) {
		this.foodGrainId = foodGrainId;
		this.foodGrainName = foodGrainName;
		this.foodGrainNameHi = foodGrainNameHi;
		this.isSurveyEligible = isSurveyEligible;
		this.isSelected = isSelected;
	}

	public String getFoodGrainId() {
		return foodGrainId;
	}

	public void setFoodGrainId(String foodGrainId) {
		this.foodGrainId = foodGrainId;
	}

	public String getFoodGrainName() {
		return foodGrainName;
	}

	public void setFoodGrainName(String foodGrainName) {
		this.foodGrainName = foodGrainName;
	}

	public String getFoodGrainNameHi() {
		return foodGrainNameHi;
	}

	public void setFoodGrainNameHi(String foodGrainNameHi) {
		this.foodGrainNameHi = foodGrainNameHi;
	}

	public Boolean getSurveyEligible() {
		return isSurveyEligible;
	}

	public void setSurveyEligible(Boolean surveyEligible) {
		isSurveyEligible = surveyEligible;
	}

	public Boolean getSelected() {
		return isSelected;
	}

	public void setSelected(Boolean selected) {
		isSelected = selected;
	}
}
