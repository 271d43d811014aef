/* Part of the Microsoft Live SDK stand-in (see LiveServer): runs an API request and tells its observers the reply. */
package com.microsoft.live;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ApiRequestRunner {
    private final ApiRequest request;
    private final List<LiveConnectClient.OperationObserver> observers = new ArrayList<>();

    private ApiRequestRunner(ApiRequest request) {
        this.request = request;
    }

    public static ApiRequestRunner of(ApiRequest request) {
        return new ApiRequestRunner(request);
    }

    public void addObserver(LiveConnectClient.OperationObserver observer) {
        observers.add(observer);
    }

    /** Asks the server at once (it is on this machine); an error reply is told as a LiveOperationException. */
    public void execute() {
        LiveOperationException error = null;
        JSONObject reply = null;
        try {
            reply = request.execute();
            JSONObject failure = reply.optJSONObject("error");
            if (failure != null) {
                error = new LiveOperationException(failure.optString("code") + ": " + failure.optString("message"));
            }
        } catch (LiveOperationException e) {
            error = e;
        }
        for (LiveConnectClient.OperationObserver observer : observers) {
            if (error != null) {
                observer.onError(error);
            } else {
                observer.onComplete(reply);
            }
        }
    }
}
