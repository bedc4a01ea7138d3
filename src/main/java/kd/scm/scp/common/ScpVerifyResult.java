package kd.scm.scp.common;

import java.util.Set;

/**
 * The result of a check: a message and the ids that failed it.
 */
public class ScpVerifyResult {
    private String message;
    /**
     * Ids that failed the check. This is null until it is set.
     */
    private Set<Long> data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Long> getData() {
        return data;
    }

    public void setData(Set<Long> data) {
        this.data = data;
    }
}
