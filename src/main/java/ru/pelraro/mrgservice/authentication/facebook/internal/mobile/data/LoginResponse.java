package ru.pelraro.mrgservice.authentication.facebook.internal.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.authentication.internal.AuthErrors;
import ru.pelraro.mrgservice.authentication.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The login dialog's redirect: a token, or an error.
 */
public final class LoginResponse implements Parcelable {
    private final Token token;
    private final MRGSError error;

    public LoginResponse(String redirectUrl, String expectedState) {
        Bundle values = Utility.parseResponseUri(redirectUrl);
        String error = values.getString("error_message", values.getString("error_description", values.getString("error")));
        if (error != null) {
            this.error = AuthErrors.apiError(error);
            this.token = null;
        } else if (expectedState != null && !expectedState.equals(values.getString("state"))) {
            this.error = AuthErrors.apiError("Login state does not match");
            this.token = null;
        } else if (MRGSStringUtils.isEmpty(values.getString(Token.ACCESS_TOKEN_KEY))) {
            this.error = AuthErrors.apiError("Can not find access token in response");
            this.token = null;
        } else {
            this.error = null;
            this.token = Token.fromBundle(values);
        }
    }

    private LoginResponse(Parcel in) {
        token = in.readParcelable(Token.class.getClassLoader());
        error = in.readParcelable(MRGSError.class.getClassLoader());
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<MRGSError> getError() {
        return Optional.ofNullable(error);
    }

    public Token getToken() {
        return token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(token, flags);
        dest.writeParcelable(error, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
