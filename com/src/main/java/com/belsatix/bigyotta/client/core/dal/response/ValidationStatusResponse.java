/*
 * Answer to getValidationFileStatus. toString renders it as, for example, "finished: true;".
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class ValidationStatusResponse {

    @SerializedName("finished")
    private boolean finished;

    public boolean isFinished() {
        return finished;
    }

    @Override
    public String toString() {
        return "finished: " + finished + ";";
    }
}
