package ru.pelraro.mrgservice.internal;

/**
 * Checks that the MRGService parts come from one version.
 */
final class MRGSDependenciesChecker {
    static final String VERSION = "5.1.1";

    private MRGSDependenciesChecker() {
    }

    static boolean hasSameVersion(String version) {
        return VERSION.equals(version);
    }
}
