/*
 * Sends form POST requests to one fixed service address, tagging each request with the command
 * header given at construction. Callers add parameters with addParam and then call execute or
 * executeWithTimeout, which send them and turn the JSON reply into an ApiResponse. Parameters
 * collect in one map per client, so repeated calls resend everything added so far.
 */
package com.Welrerio.LEDBluetoothV2.service;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    BasicHttpClient client;
    ParameterMap params;


    public ApiClient(String cmd){
        client = new BasicHttpClient("http://service.example/webble/Service/ZJ001.ashx");
        client.addHeader("zg-app-cmd",cmd);
        // Allows 15 seconds to connect. The read timeout is set separately on each execute call.
        client.setConnectionTimeout(1000*15);
        params = client.newParams();
    }

    public void addParam(String key, String value){
        params.add(key,value);
    }

    public ApiResponse makeError(int code, String message, int httpStatus){
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.ok = false;
        apiResponse.errorCode = code;
        apiResponse.errorMessage = message;
        apiResponse.httpStatus = httpStatus;

        return apiResponse;
    }

    public ApiResponse makeSuccess(String result){
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.ok = true;
        apiResponse.result = result;

        return apiResponse;
    }

    public ApiResponse execute(){
        return executeWithTimeout(1000 * 15);
    }

    public ApiResponse executeWithTimeout(int timeout){
        ApiResponse apiResponse = new ApiResponse();

        client.setReadTimeout(timeout);

        // The empty path posts to the base address itself.
        HttpResponse response =  client.post("",params);
        // Only status 200 is parsed. A null response or any other status yields code -1 with
        // httpStatus 0.
        if (response != null && response.getStatus() == 200){
            int statusCode = response.getStatus();

            String json = response.getBodyAsString();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A body with OK true yields its Result string, and OK false yields err_code and
                // err_msg. Invalid JSON or a missing key raises JSONException, which is mapped to
                // code 99 with the 200 status.
                if (jsonObject.getBoolean("OK")){
                    apiResponse = makeSuccess(jsonObject.getString("Result"));
                }else{
                    apiResponse = makeError(jsonObject.getInt("err_code"),jsonObject.getString("err_msg"),statusCode);
                }


            } catch (JSONException e) {
                apiResponse = makeError(99,e.getMessage(),statusCode);
            }

        }else{
            apiResponse = makeError(-1,"not reoponse",0);
        }

        return  apiResponse;
    }
}
