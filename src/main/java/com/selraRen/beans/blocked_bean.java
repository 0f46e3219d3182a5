/*
 * Holds an immutable record of user_id, reason and blocked_by, built through the nested Builder,
 * whose setters chain and whose build copies the three values into the private constructor. The
 * two static factories read only the "reason" key from a JSONObject and set user_id to the literal
 * "me".
 */
package com.selraRen.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class blocked_bean {
    private String user_id;
    private String reason;
    private String blocked_by;

    private blocked_bean(Builder builder) {
        user_id = builder.user_id;
        reason = builder.reason;
        blocked_by = builder.blocked_by;
    }

    /**
     * getString throws JSONException when "reason" is absent. blocked_by is never set here, so it
     * stays null.
     */
    public static blocked_bean fromJson(JSONObject blocked) throws JSONException {
        return new Builder()
                .user_id("me")
                .reason(blocked.getString("reason"))
                .build();
    }

    /**
     * Builds the same result as fromJson from the same input, and throws under the same condition.
     */
    public static blocked_bean isBlocked(JSONObject blocked) throws JSONException {
        return new Builder()
                .user_id("me")
                .reason(blocked.getString("reason"))
                .build();
    }

    @Override
    public String toString() {
        return "blocked_bean{" +
                "user_id='" + user_id + '\'' +
                ", reason='" + reason + '\'' +
                ", blocked_by='" + blocked_by + '\'' +
                '}';
    }

    public String getUser_id() {
        return user_id;
    }

    public String getReason() {
        return reason;
    }

    public String getBlocked_by() {
        return blocked_by;
    }

    public static final class Builder {
        private String user_id;
        private String reason;
        private String blocked_by;

        public Builder() {
        }

        /**
         * Starts from an existing object's three values, so an altered copy can be built without
         * touching the original.
         */
        public Builder(blocked_bean copy) {
            this.user_id = copy.user_id;
            this.reason = copy.reason;
            this.blocked_by = copy.blocked_by;
        }

        public Builder user_id(String val) {
            user_id = val;
            return this;
        }

        public Builder reason(String val) {
            reason = val;
            return this;
        }

        public Builder blocked_by(String val) {
            blocked_by = val;
            return this;
        }

        /**
         * Each call makes a new object from the Builder's current values, so one Builder can
         * produce several objects.
         */
        public blocked_bean build() {
            return new blocked_bean(this);
        }
    }
}
