package ru.pelraro.mrgservice.billing.internal.mygames;

/**
 * Результат операции биллинга: код (0 - OK, 1 - отмена пользователем, 5 - ошибка оплаты, 6 - внутренняя ошибка) и сообщение.
 */
public final class OperationResult {

    private final int responseCode;
    private final String responseMessage;

    private OperationResult(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;
        private String responseMessage = "";

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
            return this;
        }

        public OperationResult build() {
            return new OperationResult(responseCode, responseMessage);
        }
    }
}
