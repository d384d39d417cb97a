package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error of MRGService: a domain, a code and a text.
 */
public class MRGSError implements Parcelable {
    public static final String MRGS_DOMAIN = "ru.pelraro.mrgservice";

    private final String domain;
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    public MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.code = code;
        this.text = text;
    }

    protected MRGSError(Parcel in) {
        this(in.readString(), in.readInt(), in.readString());
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(code);
        dest.writeString(text);
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        return "MRGSError{domain='" + domain + "', code=" + code + ", text='" + text + "'}";
    }
}
