/*
 * Models a chat message as a tracker event that is posted to a fixed chat endpoint. The event
 * holds the message text and a list of Recipient objects. getEventParams extends the base
 * parameters with an event name, the message, and a JSON array built from each recipient's JSON
 * object. A Recipient keeps its identifiers in one JSONObject, which is both its storage and its
 * serialized form.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

public class MRGSTrackerChatMessageEvent extends MRGSTrackerEvent {

    private static final String DEFAULT_ENDPOINT = "/event/chat/add/";
    private static final String DEFAULT_EVENT_NAME = "chat";

    private static final String PARAM_EVENT_NAME = "eventName";

    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_RECIPIENTS = "recipients";

    private final String message;
    private final List<Recipient> recipients;

    /**
     * Delegates with an immutable empty list, so an event built this way always serializes
     * recipients as an empty array.
     */
    public MRGSTrackerChatMessageEvent(String message) {
        this(message, Collections.<Recipient>emptyList());
    }

    public MRGSTrackerChatMessageEvent(String message, List<Recipient> recipients) {
        super(DEFAULT_ENDPOINT);

        this.message = message;
        // The list is stored by reference, not copied, so changes the caller makes later show up
        // in the next getEventParams call. A null list is accepted and yields an empty array.
        this.recipients = recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    @Override
    Map<String, Object> getEventParams() {
        Map<String, Object> params = super.getEventParams();

        TrackerUtils.optParam(params, PARAM_EVENT_NAME, DEFAULT_EVENT_NAME);
        TrackerUtils.optParam(params, PARAM_MESSAGE, message);

        // Built fresh on each call. Each Recipient contributes its own backing JSONObject rather
        // than a copy.
        JSONArray recipientsArray = new JSONArray();
        if (recipients != null) {
            for (Recipient recipient : recipients) {
                recipientsArray.put(recipient.toJson());
            }
        }

        // Put directly instead of through optParam, so the recipients key is present even when
        // there are no recipients.
        params.put(PARAM_RECIPIENTS, recipientsArray);

        return params;
    }

    public static class Recipient {

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_MY_GAMES_USER_ID = "myGamesUserId";
        public static final String PARAM_DEVICE_ID = "deviceId";
        public static final String PARAM_IDFA = "idfa";
        public static final String PARAM_IDFV = "idfv";

        /**
         * Sole storage for the recipient: every getter reads it and every setter writes it, using
         * the PARAM_ keys above.
         */
        private final JSONObject params = new JSONObject();

        public Recipient(String userId) {
            try {
                // putOpt skips the write when userId is null, so the key stays absent and
                // getUserId then returns an empty string rather than null.
                params.putOpt(PARAM_USER_ID, userId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public String getUserId() {
            return params.optString(PARAM_USER_ID);
        }

        /**
         * Because putOpt ignores a null value, passing null here leaves any earlier id in place
         * instead of removing it. The other setters behave the same way.
         */
        public void setUserId(String userId) {
            try {
                params.putOpt(PARAM_USER_ID, userId);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public String getDeviceId() {
            return params.optString(PARAM_DEVICE_ID);
        }

        public void setDeviceId(String value) {
            try {
                params.putOpt(PARAM_DEVICE_ID, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public String getIdfa() {
            return params.optString(PARAM_IDFA);
        }

        public void setIdfa(String value) {
            try {
                params.putOpt(PARAM_IDFA, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public String getIdfv() {
            return params.optString(PARAM_IDFV);
        }

        public void setIdfv(String value) {
            try {
                params.putOpt(PARAM_IDFV, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        public String getMyGamesUserId() {
            return params.optString(PARAM_MY_GAMES_USER_ID);
        }

        public void setMyGamesUserId(String value) {
            try {
                params.putOpt(PARAM_MY_GAMES_USER_ID, value);
            } catch (JSONException e) {
                MRGSLog.error(e);
            }
        }

        /**
         * Returns the live backing object, so edits made to it, or made by later setters, change
         * what this recipient serializes to.
         */
        public JSONObject toJson() {
            return params;
        }

    }

}
