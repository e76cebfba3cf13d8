/*
 * Holds one survey record as nine strings, with a constructor that fills every field and a getter
 * and setter for each one. Nothing is parsed, checked or converted: ids, type, status code and the
 * three datetime values are stored and returned exactly as given, and null is accepted anywhere.
 */
package co.zenvavia.survey;

public class Survey {
    /**
     * Fields have package access, so classes in this package can read or change them directly as
     * well as through the accessors; a direct write and a setter call have the same effect.
     */
    String surveyId,
            foodGrainId,
            foodGrainName,
            foodGrainNameHi,
            surveyType,
            startDatetimeDisplay,
            submissionDatetimeDisplay,
            completionDatetimeDisplay,
            surveyStatusCode
            ;

    /**
     * All nine arguments are Strings taken in field order, so swapping two of them, for example
     * foodGrainName and foodGrainNameHi, still compiles and stores each value in the other's
     * field.
     */
    public Survey(String surveyId, String foodGrainId, String foodGrainName, String foodGrainNameHi, String surveyType, String startDatetimeDisplay, String submissionDatetimeDisplay, String completionDatetimeDisplay, String surveyStatusCode) {
        this.surveyId = surveyId;
        this.foodGrainId = foodGrainId;
        this.foodGrainName = foodGrainName;
        this.foodGrainNameHi = foodGrainNameHi;
        this.surveyType = surveyType;
        this.startDatetimeDisplay = startDatetimeDisplay;
        this.submissionDatetimeDisplay = submissionDatetimeDisplay;
        this.completionDatetimeDisplay = completionDatetimeDisplay;
        this.surveyStatusCode = surveyStatusCode;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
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

    public String getSurveyType() {
        return surveyType;
    }

    public void setSurveyType(String surveyType) {
        this.surveyType = surveyType;
    }

    public String getStartDatetimeDisplay() {
        return startDatetimeDisplay;
    }

    public void setStartDatetimeDisplay(String startDatetimeDisplay) {
        this.startDatetimeDisplay = startDatetimeDisplay;
    }

    public String getSubmissionDatetimeDisplay() {
        return submissionDatetimeDisplay;
    }

    public void setSubmissionDatetimeDisplay(String submissionDatetimeDisplay) {
        this.submissionDatetimeDisplay = submissionDatetimeDisplay;
    }

    public String getCompletionDatetimeDisplay() {
        return completionDatetimeDisplay;
    }

    public void setCompletionDatetimeDisplay(String completionDatetimeDisplay) {
        this.completionDatetimeDisplay = completionDatetimeDisplay;
    }

    public String getSurveyStatusCode() {
        return surveyStatusCode;
    }

    public void setSurveyStatusCode(String surveyStatusCode) {
        this.surveyStatusCode = surveyStatusCode;
    }
}
