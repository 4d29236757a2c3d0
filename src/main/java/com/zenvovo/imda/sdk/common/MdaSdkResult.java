package com.zenvovo.imda.sdk.common;

/**
 * The {@link MdaSdkResult} enum represents the result of an IMDA SDK operation.
 */
public enum MdaSdkResult
{
  /**
   * General failed operation result.
   */
  failure(-1),

  /**
   * Unknown operation result.
   */
  unknown(0),

  /**
   * Successful operation.
   */
  success(1),

  /**
   * IMDA Service is missing on the device.
   */
  mdaIsNotInstalled(2),

  /**
   * Client's app is not profiled or not deployed.
   */
  appNotProfiledOrDeployed(3),

  /**
   * System user has not been authenticated yet (logged in into the device), the operation is not allowed.
   */
  userIsNotAuthenticated(4),

  /**
   * The user doesn't have corresponded username/password credentials for particular client's app.
   */
  noUserAppCredentials(5),

  /**
   * Operation is not allowed for Guest user.
   */
  guestUserLimitation(6),

  /**
   * One of the parameters is null.
   */
  nullParameter(7),

  /**
   * Wrong key type for map.
   */
  wrongMapKeyType(8),

  /**
   * Wrong value type for map.
   */
  wrongMapValueType(9),

  /**
   * Performing asynchronous operation.
   */
  asyncHandling(10),

  /**
   * Operation canceled.
   */
  canceled(11),

  /**
   * Operation is not allowed in current state.
   */
  operationNotAllowedInCurrentState(12),

  /**
   * Empty username in credentials.
   */
  emptyUsernameInCredentials(13),

  /**
   * Binding to the service failed.
   */
  serviceBindingFailed(14),

  /**
   * An exception occurred when connecting to the MDA client service.
   */
  exceptionConnectingToService(15),

  /**
   * An internal exception occurred in MDA Service.
   */
  exceptionOnMdaSide(16),

  /**
   * An internal exception occurred in SDK client side.
   */
  exceptionOnSdkClientSide(17),

  /**
   * Storing user domain credentials is not supported.
   */
  domainCredentialsSavingNotSupported(18),

  /**
   * The Android version is not supported.
   */
  androidVersionNotSupported(19),

  /**
   * Identification of the current client application failed.
   */
  clientAppIdentificationFailed(20),

  /**
   * The IMDA client application signature is not valid.
   */
  clientAppSignatureIsNotValid(21),

  /**
   * Access Denied.
   */
  accessDenied(22);

  /**
   * Gets result enumeration value by using its identifier.
   *
   * @param id
   *          the integer identifier.
   * @return corresponded {@link MdaSdkResult} value for the specified identifier
   */
  public static MdaSdkResult fromId(long id)
  {
    // Linear scan over every constant; ids are unique, so the first match is the only match.
    for(MdaSdkResult enumValue : MdaSdkResult.values())
    {
      if(enumValue.getId() == id)
        return enumValue;
    }

    // Any id with no constant, such as 23 or -2, maps to unknown, the same result as id 0. Only -1
    // gives failure.
    return unknown;
  }

  /**
   * Gets enumeration identifier.
   *
   * @return current enumeration identifier
   */
  public long getId()
  {
    return mId;
  }

  /**
   * The id is the number fromId maps back, so changing one changes what that number resolves to.
   */
  private MdaSdkResult(long id)
  {
    mId = id;
  }

  private final long mId;
}
