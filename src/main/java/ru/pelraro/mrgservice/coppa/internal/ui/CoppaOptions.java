/*
 * Immutable, parcelable set of COPPA dialog options: an app id, four HTML page paths and a
 * restrict flag. In build(), Builder replaces each empty page path with its DEFAULT_ constant, but
 * leaves appId unchecked. Instances travel through a Bundle by writing the fields to a Parcel and
 * reading them back in the same order.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Options for the COPPA dialog: page files and restrict mode.
 *
 * Use {@link Builder} to create an instance.
 */
public class CoppaOptions implements Parcelable {
    public static final String DEFAULT_BIRTHDAY_FILE = "coppa/mrgscoppa_birthday.html";
    public static final String DEFAULT_CHECK_FILE = "coppa/mrgscoppa_check.html";
    public static final String DEFAULT_EMAIL_FILE = "coppa/mrgscoppa_email.html";
    public static final String DEFAULT_RESTRICT_FILE = "coppa/mrgscoppa_restrict.html";

    private final String appId;
    private final String birthdayFile;
    private final String checkFile;
    private final String emailFile;
    private final String restrictFile;
    private final boolean isRestrictEnabled;

    /**
     * Copies the builder's fields after build() has filled in the default paths.
     */
    private CoppaOptions(Builder builder) {
        this.appId = builder.appId;
        this.birthdayFile = builder.birthdayFile;
        this.checkFile = builder.checkFile;
        this.emailFile = builder.emailFile;
        this.restrictFile = builder.restrictFile;
        this.isRestrictEnabled = builder.isRestrictEnabled;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * to both methods at the same position, or every later field reads a shifted value.
     */
    protected CoppaOptions(Parcel in) {
        appId = in.readString();
        birthdayFile = in.readString();
        checkFile = in.readString();
        emailFile = in.readString();
        restrictFile = in.readString();
        // The flag travels as an int, 1 for true and 0 for false. Any other int reads as false.
        isRestrictEnabled = in.readInt() == 1;
    }

    /**
     * CREATOR is the static field Android's Parcelable mechanism uses to rebuild instances, as
     * when CoppaDialog reads its arguments.
     */
    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            return new CoppaOptions(in);
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(birthdayFile);
        dest.writeString(checkFile);
        dest.writeString(emailFile);
        dest.writeString(restrictFile);
        dest.writeInt(isRestrictEnabled ? 1 : 0);
    }

    /**
     * Mutable. build() writes the defaults back into the builder's own fields, so a second build()
     * from the same builder yields the same paths.
     */
    public static class Builder {
        private String appId;
        private String birthdayFile;
        private String checkFile;
        private String emailFile;
        private String restrictFile;
        /**
         * Stays false unless setRestrictEnabled(true) is called.
         */
        private boolean isRestrictEnabled;

        public Builder setAppId(String appId) {
            this.appId = appId;

            return this;
        }

        public Builder setBirthdayFile(String birthdayFile) {
            this.birthdayFile = birthdayFile;

            return this;
        }

        public Builder setCheckFile(String checkFile) {
            this.checkFile = checkFile;

            return this;
        }

        public Builder setEmailFile(String emailFile) {
            this.emailFile = emailFile;

            return this;
        }

        public Builder setRestrictFile(String restrictFile) {
            this.restrictFile = restrictFile;

            return this;
        }

        public Builder setRestrictEnabled(boolean restrictEnabled) {
            isRestrictEnabled = restrictEnabled;

            return this;
        }

        /**
         * Example: a builder given only setEmailFile("custom/mail.html") builds with that email
         * path, the three other DEFAULT_ paths, a null appId and restrict off.
         */
        public CoppaOptions build() {
            if (MRGSStringUtils.isEmpty(birthdayFile)) {
                birthdayFile = DEFAULT_BIRTHDAY_FILE;
            }

            if (MRGSStringUtils.isEmpty(checkFile)) {
                checkFile = DEFAULT_CHECK_FILE;
            }

            if (MRGSStringUtils.isEmpty(emailFile)) {
                emailFile = DEFAULT_EMAIL_FILE;
            }

            if (MRGSStringUtils.isEmpty(restrictFile)) {
                restrictFile = DEFAULT_RESTRICT_FILE;
            }

            return new CoppaOptions(this);
        }
    }
}
