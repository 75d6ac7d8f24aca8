/*
 * Checked exception for failed external calls; the two-argument constructor keeps the underlying
 * cause alongside the user-facing message.
 */
package cn.valnetia.gamemaster.exception;

/**
 * 调用外部接口（如第三方登录 SDK）失败，message 可直接提示给用户
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
