// Stand-in for the Facebook SDK's content of a game request: the dialog sends its message to its recipients.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    public enum ActionType {
        SEND, ASKFOR, TURN, INVITE
    }

    public enum Filters {
        APP_USERS, APP_NON_USERS, EVERYBODY
    }

    private final String message;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients = new ArrayList<>();

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<>(recipients);
            return this;
        }

        public Builder setFilters(Filters filters) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
