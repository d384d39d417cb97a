package ru.pelraro.mrgservice.authentication.facebook.internal.mobile;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.facebook.internal.Token;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps the Facebook {@link Token} in an encrypted file.
 */
final class TokenStorage {
    private static final String FACEBOOK = "facebook.token.dat";

    private final String encryptString;

    TokenStorage(String encryptString) {
        this.encryptString = encryptString;
    }

    void save(Token token) {
        byte[] data = MRGS.encode(MRGSParcelableUtil.marshall(token), encryptString.getBytes());
        MRGSFileManager.writeFile(data, getFile());
    }

    Optional<Token> load() {
        byte[] encodeData = MRGSFileManager.readFile(getFile());
        if (encodeData == null) {
            return Optional.empty();
        }
        byte[] data = MRGS.decode(encodeData, encryptString.getBytes(), false);
        if (data == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(data, Token.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    void clear() {
        getFile().delete();
    }

    private File getFile() {
        return new File(new File(MRGSFileManager.getAuthPath()), FACEBOOK);
    }
}
