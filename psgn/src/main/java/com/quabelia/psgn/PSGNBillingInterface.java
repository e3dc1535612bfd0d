package com.quabelia.psgn;

import java.util.HashMap;

/**
 * Receives the outcome of a purchase made through the SDK.
 */
public interface PSGNBillingInterface {
    public void onSuccess(HashMap<String, Object> data);

    public void onFail(HashMap<String, Object> data);

    public void onCancel(HashMap<String, Object> data);

    public void onRestore(HashMap<String, Object> data);
}
