package co.zenvavia.survey;

import java.util.HashMap;

public class HttpApi {
    // Hold the Url of calling function
    private String url;

    // HTTP method for this api - get, post, etc
    private int method;

    // Set of parameters for the HTTP call
    private HashMap<String, String> parameters;

    // Constants for the HTTP methods supported
    static final int GET = 1;
    static final int POST = 2;

    HttpApi(int method, String baseUrl, String relativeUrl, HashMap<String, String> parameters) {
        this.method = method;
        // For example, base "b" with relative "r" gives "b/r.php/", including the trailing slash.
        url = baseUrl + "/" + relativeUrl+".php/";
        this.parameters = parameters;
    }

    String getUrl() {
        return url;
    }

    int getMethod() {
        return method;
    }

    /**
     * Returns the caller's map itself, so later changes to it are visible here.
     */
    HashMap<String, String> getParameters() {
        return parameters;
    }
}
