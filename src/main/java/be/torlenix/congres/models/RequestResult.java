package be.torlenix.congres.models;

import java.util.HashMap;

/**
 * This class represents the results of a request made to the server.
 */
public class RequestResult {
    //---------------------------------------------------------------------------------------------
    //Constant fields
    //---------------------------------------------------------------------------------------------

    public static final String ERROR_STRING_KEY = "error_string";
    public static final String ERROR_CODE_KEY = "error_code";


    //---------------------------------------------------------------------------------------------
    //Class members
    //---------------------------------------------------------------------------------------------

    public enum Status {
        OK,
        ERROR,
        NEED_AUTH
    }

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    // Extra parameters returned by the request. The following fields are mentioned explicitly, but other keys can be used for extra information.
    // error_string : The error message for the error shown
    // error_code: The error code of an error
    private HashMap<String, String> response;

    //---------------------------------------------------------------------------------------------
    //Constructors
    //---------------------------------------------------------------------------------------------
    public RequestResult()
    {
        this(Status.OK);
    }

    public RequestResult(Status status) {
        this.status = status;
        response = new HashMap<>();
    }

    //---------------------------------------------------------------------------------------------
    //Public methods
    //---------------------------------------------------------------------------------------------

    /**
     * This method is used to fill the response map with response params.
     * @param key The key value used to identify various response params in the hashmap.
     * @param param The corresponding param.
     */
    public void setResponse(String key, String param)
    {
        response.put(key, param);
    }

    /**
     * Retrieves a param from the response hashmap. Returns null if no param with provided key is in
     * response.
     * @param key The key of the requested param.
     * @return The param corresponding to the provided key. Returns null when no param with key
     * exists.
     */
    public String getValue(String key)
    {
        return response.get(key);
    }
}
