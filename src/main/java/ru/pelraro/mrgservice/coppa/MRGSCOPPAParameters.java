package ru.pelraro.mrgservice.coppa;

/**
 * Custom asset files of the COPPA pages and the restrict mode.
 */
public interface MRGSCOPPAParameters {
    String getBirthdayFile();

    void setBirthdayFile(String birthdayFile);

    String getEmailFile();

    void setEmailFile(String emailFile);

    String getCheckFile();

    void setCheckFile(String checkFile);

    String getRestrictFile();

    void setRestrictFile(String restrictFile);

    boolean isRestrictEnabled();

    void setRestrictEnabled(boolean restrictEnabled);
}
