package co.zenvavia.survey;

/**
 * This Interface public methods need to be implemented in the calling Activity
 **/
// Public interface OnHttpResponseReceived is implemented by an Activity and called by the
// SendHttpRequestTask class for handling the HTTP response from the server.
// Any activity that uses an object of SendHttpRequestTask and needs to process the HTTP response from the server
// must implement the method onHttpResponseReceived.
public interface OnHttpResponseReceived {
    /**
     * requestType is the tag given to SendHttpRequestTask, which lets one activity tell apart
     * several requests. The response is the raw body.
     */
    public void onHttpResponseReceived(String requestType, String response);
}
