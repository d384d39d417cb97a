/*
 * Mutable holder for the COPPA dialog settings, four file names and a restrict flag, which
 * CoppaImpl reads when it builds CoppaOptions. No setter validates its input. Any file left unset
 * reaches the dialog as null, and the flag as false.
 */
package ru.pelraro.mrgservice.coppa.internal;

import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;

public final class COPPAParameters implements MRGSCOPPAParameters {

    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    /**
     * Stays false until setRestrictEnabled is called.
     */
    private boolean isRestrictEnabled;

    @Override
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Override
    public void setBirthdayFile(String birthdayFile) {
        this.birthdayFile = birthdayFile;
    }

    @Override
    public String getEmailFile() {
        return emailFile;
    }

    @Override
    public void setEmailFile(String emailFile) {
        this.emailFile = emailFile;
    }

    @Override
    public String getCheckFile() {
        return checkFile;
    }

    @Override
    public void setCheckFile(String checkFile) {
        this.checkFile = checkFile;
    }

    @Override
    public String getRestrictFile() {
        return restrictFile;
    }

    @Override
    public void setRestrictFile(String restrictFile) {
        this.restrictFile = restrictFile;
    }

    @Override
    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @Override
    public void setRestrictEnabled(boolean restrictEnabled) {
        isRestrictEnabled = restrictEnabled;
    }
}
