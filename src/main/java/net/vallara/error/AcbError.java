/*
 * Carries an error as a string key or an integer code, together with an optional message and
 * optional extra key-value details. The details map is created only when addUserInfo is first
 * called. toString prints the key when one is set and the code otherwise, then appends the
 * message, the details and any nested cause.
 */
package net.vallara.error;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误信息类
 */
public final class AcbError {

    /** 错误码 */
    public int code;
    /** 错误信息 */
    public String message;
    /** 错误键 */
    private String key;

    /** 上级错误 */
    private AcbError cause;
    /** 扩展信息 */
    private Map<String, Object> userInfo;

    public AcbError(String key) {
        this.key = key;
    }

    /**
     * Instantiates a new Acb error.
     *
     * @param key     the key
     * @param message the message
     */
    public AcbError(String key, String message) {
        this.key = key;
        this.message = message;
    }

    /**
     * The byte argument is unused; this overload produces the same state as the two-argument key
     * constructor.
     */
    public AcbError(String key, String message, byte b) {
        this.key = key;
        this.message = message;
        this.userInfo = null;
    }

    /**
     * Instantiates a new Acb error.
     *
     * @param code    the code
     * @param message the message
     */
    public AcbError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Creates the map on first use, so an error that never gets details keeps userInfo null.
     */
    private Map<String, Object> getUserInfo() {
        if (this.userInfo == null) {
            this.userInfo = new HashMap<>();
        }
        return this.userInfo;
    }

    /**
     * 错误键，未设置时返回空字符串。
     *
     * @return the key
     */
    public final String getKey() {
        // Returns an empty string rather than null when the error was built from a code.
        if (this.key == null) {
            return "";
        }
        return this.key;
    }

    /**
     * Add user info.
     *
     * @param key   the key
     * @param value the value
     */
    public final void addUserInfo(String key, Object value) {
        this.getUserInfo().put(key, value);
    }

    @Override
    public final String toString() {
        // Example: new AcbError(3, "timeout") prints AcbError(code=3,message=timeout). An error
        // with key "load_fail" and the detail a=1 prints AcbError(key=load_fail,userInfo={a:1}).
        // Details appear in HashMap iteration order, which is not fixed.
        StringBuilder string = new StringBuilder("AcbError(");
        if (this.key != null) {
            string.append("key=").append(this.key);
        } else {
            // The code is printed whenever key is null, even if no code was set, in which case it
            // prints 0.
            string.append("code=").append(this.code);
        }
        if (!TextUtils.isEmpty(this.message)) {
            string.append(",message=").append(message);
        }
        if (this.userInfo != null && !this.userInfo.isEmpty()) {
            boolean first = true;
            string.append(",userInfo={");
            for (Map.Entry<String, Object> entry : this.userInfo.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    string.append(",");
                }
                string.append(entry.getKey()).append(":").append(entry.getValue());
            }
            string.append("}");
        }
        if (cause != null) {//上一级
            string.append(",original=").append(cause.toString());
        }
        string.append(")");
        return string.toString();
    }
}
