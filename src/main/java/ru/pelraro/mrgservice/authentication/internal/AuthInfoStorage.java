package ru.pelraro.mrgservice.authentication.internal;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps a network's {@link MRGSAuthInfo} in an encrypted file.
 */
public final class AuthInfoStorage {
    private static final String MYGAMES = "mygames.auth.dat";
    private static final String AMAZON = "amazon.auth.dat";

    private final String encryptString;
    private final String fileName;

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, MYGAMES);
    }

    public static AuthInfoStorage createAmazonStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, AMAZON);
    }

    private AuthInfoStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSAuthInfo authInfo) {
        byte[] data = MRGS.encode(MRGSParcelableUtil.marshall(authInfo), encryptString.getBytes());
        MRGSFileManager.writeFile(data, getFile());
    }

    public Optional<MRGSAuthInfo> load() {
        byte[] encodeData = MRGSFileManager.readFile(getFile());
        if (encodeData == null) {
            return Optional.empty();
        }
        byte[] data = MRGS.decode(encodeData, encryptString.getBytes(), false);
        if (data == null) {
            MRGSLog.error("AuthInfoStorage can not decode " + fileName);
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(data, MRGSAuthInfo.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    public void clear() {
        getFile().delete();
    }

    private File getFile() {
        return new File(new File(MRGSFileManager.getAuthPath()), fileName);
    }
}
