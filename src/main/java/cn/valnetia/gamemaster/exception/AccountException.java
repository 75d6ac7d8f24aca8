/*
 * Account-specific subclass of ApiException, so code that catches ApiException also receives it;
 * both constructors pass straight to the parent.
 */
package cn.valnetia.gamemaster.exception;

/**
 * 帐号操作（如第三方登录）无法进行，message 可直接提示给用户
 */
public class AccountException extends ApiException {

    public AccountException(String message) {
        super(message);
    }

    public AccountException(String message, Throwable cause) {
        super(message, cause);
    }
}
