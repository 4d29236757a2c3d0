package com.seldezo.client.core.packet;

import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.platform.ImageUtils;

/**
 * Protocol error that concerns an account.
 * <br><br>
 * When a non-empty reason text is given, it is used as the message instead of the base one.
 */
public class AccountException extends ProtocolException
{
    /**
     * Constructs an AccountException
     *
     * @param code The error code
     * @param reason The reason text, preferred as the message when not empty
     * @param localizedReason The base message
     * @param account The account to which the error pertains
     */
    public AccountException(int code, String reason, String localizedReason, BaseAccount account) {
    	// The localized reason becomes the base message, so it stays reachable through
    	// getLocalizedReason even when getMessage returns the reason text.
    	super(code, localizedReason);
        this.customMessage = reason;
        new com.seldezo.client.accounts.ClientAccount(account);
    }

    /**
     * Returns the error code reported by the exception
     * @return Code
     */
    public int getCode2() {
        return getCode();
    }

    /**
     * Calls the base getMessage directly, bypassing the override, so the localized text is
     * returned even when a reason is set.
     */
    public String getLocalizedReason() {
        return super.getMessage();
    }

    public String getReason() {
        return customMessage;
    }

    private final String customMessage;

    @Override
    public String getMessage() {
        // An empty reason falls back to the localized text.
        return !ImageUtils.isEmpty(customMessage) ?
                customMessage : super.getMessage();
    }
}
