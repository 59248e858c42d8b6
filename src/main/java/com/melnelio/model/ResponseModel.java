package com.melnelio.model;

import com.melnelio.constants.Constants;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Carries the outcome of a request: its Trans tag, a status, an optional JSON body and an error
 * type.
 */
public class ResponseModel {
    public Constants.Trans TAG;
    public STATUS status;
    public JSONObject response;
    /**
     * Starts as DEFAULT until setErrorType is called.
     */
    public ERROR_TYPE errorType=ERROR_TYPE.DEFAULT;

    /**
     * Leaves response null, so callers must check it before reading the body.
     */
    public ResponseModel(@NotNull Constants.Trans TAG, @NotNull STATUS status) {
        this.TAG = TAG;
        this.status = status;

    }
    public ResponseModel(@NotNull Constants.Trans TAG, JSONObject response, @NotNull STATUS status) {
        this.TAG = TAG;
        this.status = status;
        this.response=response;
    }
    /**
     * Returns this for chaining, for example new ResponseModel(tag,
     * STATUS.ERROR).setErrorType(ERROR_TYPE.NO_INTERNET).
     */
    public ResponseModel setErrorType(ERROR_TYPE errorType){
        this.errorType=errorType;
        return this;
    }

    public  enum STATUS{
        OK,
        ERROR,
        WITHOUT_PROCESSING
    }

    public  enum ERROR_TYPE{
        DEFAULT,
        TIME_OUT_ERROR,
        NUM_REQUEST_ERROR,
        NO_INTERNET
    }
}
