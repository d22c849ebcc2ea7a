/*
 * Maps algorithm identifiers taken from a certificate to named constants. Each constant carries
 * the dotted identifier string and a human-readable description in Russian. Lookup goes through
 * fromId, which scans the constants and otherwise falls back to UNKNOWN, filling its fields from
 * the given identifier. The fields change through the setters, so each constant's id and
 * description are shared by every caller.
 */
package ru.cynelin.edo;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * enum-тип алгоритма по номеру алгоритма, указанного в сертификате
 */
public enum SignatureAlgorithmType {
    GOST_1_2_643_2_2_21("1.2.643.2.2.21", "Алгоритм шифрования ГОСТ 28147-89"),
    GOST_1_2_643_7_1_1_5_1("1.2.643.7.1.1.5.1", "Алгоритм шифрования ГОСТ Р 34.12-2015 Магма"),
    GOST_1_2_643_7_1_1_5_2("1.2.643.7.1.1.5.2", "Алгоритм шифрования ГОСТ Р 34.12-2015 Кузнечик"),
    GOST_1_2_643_2_2_9("1.2.643.2.2.9", "Функция хэширования ГОСТ Р 34.11-94"),
    GOST_1_2_643_7_1_GOST_1_2_2("1.2.643.7.1.1.2.2", "Функция хэширования ГОСТ Р 34.11-2012, длина выхода 256 бит"),
    GOST_1_2_643_7_1_GOST_1_2_3("1.2.643.7.1.1.2.3", "Функция хэширования ГОСТ Р 34.11-2012, длина выхода 512 бит"),
    GOST_1_2_643_2_2_20("1.2.643.2.2.20", "Алгоритм ГОСТ Р 34.10-94, используемый при экспорте/импорте ключей"),
    GOST_1_2_643_2_2_19("1.2.643.2.2.19", "Алгоритм ГОСТ Р 34.10-2001, используемый при экспорте/импорте ключей"),
    GOST_1_2_643_7_1_1_1_1("1.2.643.7.1.1.1.1", "Алгоритм ГОСТ Р 34.10-2012 для ключей длины 256 бит, используемый при экспорте/импорте ключей"),
    GOST_1_2_643_7_1_1_1_2("1.2.643.7.1.1.1.2", "Алгоритм ГОСТ Р 34.10-2012 для ключей длины 512 бит, используемый при экспорте/импорте ключей"),

    GOST_1_2_643_2_2_99("1.2.643.2.2.99", "Алгоритм Диффи-Хеллмана на базе потенциальной функции"),
    GOST_1_2_643_2_2_98("1.2.643.2.2.98", "Алгоритм Диффи-Хеллмана на базе эллиптической кривой"),
    GOST_1_2_643_7_1_1_6_1("1.2.643.7.1.1.6.1", "Алгоритм Диффи-Хеллмана на базе эллиптической кривой для ключей длины 256 бит"),
    GOST_1_2_643_7_1_1_6_2("1.2.643.7.1.1.6.2", "Алгоритм Диффи-Хеллмана на базе эллиптической кривой для ключей длины 512 бит"),
    GOST_1_2_643_2_2_4("1.2.643.2.2.4", "Алгоритм цифровой подписи ГОСТ Р 34.10-94"),

    GOST_1_2_643_2_2_3("1.2.643.2.2.3", "Алгоритм цифровой подписи ГОСТ Р 34.10-2001"),

    GOST_1_2_643_7_1_1_3_2("1.2.643.7.1.1.3.2", "Алгоритм цифровой подписи ГОСТ Р 34.10-2012 для ключей длины 256 бит"),
    GOST_1_2_643_7_1_1_3_3("1.2.643.7.1.1.3.3", "Алгоритм цифровой подписи ГОСТ Р 34.10-2012 для ключей длины 512 бит"),

    GOST_1_2_643_2_2_34_1("1.2.643.2.2.34.1", "Аудит TLS-трафика"),
    GOST_1_2_643_2_2_34_2("1.2.643.2.2.34.2", "Идентификация пользователя на центре регистрации"),
    GOST_1_2_643_2_2_34_3("1.2.643.2.2.34.3", "Подпись содержимого сервера Интернет"),

    /**
     * The only non-GOST entry; its identifier is a plain dotted string, compared the same way as
     * the others.
     */
    RSA_1_2_840_113549_1_1_5("1.2.840.113549.1.1.5", "SHA-1 with RSA Encryption"),
    /**
     * Built through the no-argument constructor, so its id and description start as null until
     * fromId sets them.
     */
    UNKNOWN;

    /**
     * Not final: setId and setDescription overwrite it on the enum constant itself.
     */
    private String id;
    private String description;

    /**
     * Delegates to the two-argument constructor with nulls, so UNKNOWN needs no literal values.
     */
    SignatureAlgorithmType() {
        this(null, null);
    }

    SignatureAlgorithmType(final String id, final String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * @return SignatureAlgorithmType по номеру алгоритма
     * или UNKNOWN, у которого идентификатор и описание заменены на переданный id
     */
    public static SignatureAlgorithmType fromId(@NotNull String id) {
        // Scans constants in declaration order and returns the first whose id equals the argument,
        // for example "1.2.643.7.1.1.3.2" gives GOST_1_2_643_7_1_1_3_2, while "1.2.3" gives
        // UNKNOWN with id and description both "1.2.3"; a null argument throws
        // NullPointerException at id.equals.
        return Stream.of(SignatureAlgorithmType.values())
                .filter(signatureAlgorithmType -> id.equals(signatureAlgorithmType.getId()))
                .findFirst()
                .orElse(UNKNOWN.setId(id).setDescription(id));
    }

    /**
     * Returns this so fromId can chain setDescription on the same constant.
     */
    public SignatureAlgorithmType setId(final String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * Like setId, changes the description seen by every holder of this constant.
     */
    public SignatureAlgorithmType setDescription(final String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }
}
