/*
 * Server exception raised when a sales point must be activated or its required details completed;
 * the message ends with the registration link, which callers can also read back separately.
 */
package ru.cynelin.lottery.exception;

import ru.cynelin.server.exceptions.BaseServerException;

public class NeedRegisterException extends BaseServerException {
    private static final long serialVersionUID = 1274666425017589789L;
    private final String registerUrl;

    public NeedRegisterException(String registerUrl) {
        super("Необходимо активировать точку продаж или заполнить обязательную информацию по ней\nДля этого необходимо перейти по ссылке\n" + registerUrl);
        this.registerUrl = registerUrl;
    }

    /**
     * Returns the link exactly as passed in, without the notice text.
     */
    public String getRegisterUrl() {
        return registerUrl;
    }
}
