/*
 * Sends hex data and a custom name to the service under the GenerateCustomColorID command and
 * returns the result string, or the service's error code and message. Any exception thrown during
 * the call becomes code -99 with that exception's message.
 */
package com.Welrerio.LEDBluetoothV2.service;

public class ColorIdGenerator {
    public static ServiceResult<String> generate(String dataHex, String customName){
        ServiceResult<String> serviceResult = new ServiceResult<>();

        ApiClient apiClient = new ApiClient("GenerateCustomColorID");
        apiClient.addParam("DataHex",dataHex);
        apiClient.addParam("CustomName",customName);

        try {
            ApiResponse apiResponse = apiClient.execute();
            if (apiResponse.ok){
                serviceResult.setValue(apiResponse.result);
            }else{
                serviceResult.setError(apiResponse.errorCode,apiResponse.errorMessage);
            }
        } catch (Exception e) {
            serviceResult.setError(-99,e.getLocalizedMessage());
            return  serviceResult;
        }

        return serviceResult;
    }

}
